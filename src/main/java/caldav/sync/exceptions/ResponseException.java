/*
 * Unchecked exception with only a message, for responses that cannot be read.
 */
package caldav.sync.exceptions;

/**
 * The server's response could not be understood.
 */
public class ResponseException extends RuntimeException {

	public ResponseException(String message) {
		super(message);
	}
}
