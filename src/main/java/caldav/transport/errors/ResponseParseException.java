/*
 * An IOException for a body that could not be parsed; it keeps the underlying cause.
 */
package caldav.transport.errors;

import java.io.IOException;

/**
 * The response body could not be parsed.
 */
public class ResponseParseException extends IOException {

	public ResponseParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
