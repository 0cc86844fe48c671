/*
 * An IOException, carrying only a message, raised when credentials are refused.
 */
package caldav.transport.errors;

import java.io.IOException;

/**
 * The server refused the credentials (401).
 */
public class UnauthorizedException extends IOException {

	public UnauthorizedException(String message) {
		super(message);
	}
}
