/*
 * Unchecked exception carrying a message and the cause of a refused login, so callers need not
 * declare it.
 */
package caldav.sync.exceptions;

/**
 * The server refused the credentials (HTTP 401 after authentication).
 */
public class AuthorizationException extends RuntimeException {

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
