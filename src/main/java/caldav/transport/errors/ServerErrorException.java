/*
 * An IOException that also records the 5xx status code, which callers read with getStatus.
 */
package caldav.transport.errors;

import java.io.IOException;

/**
 * The server failed with a 5xx status; the request may be retried.
 */
public class ServerErrorException extends IOException {

	private final int status;

	public ServerErrorException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
