/*
 * Unchecked exception that keeps the HTTP status code for callers to branch on.
 */
package caldav.sync.exceptions;

/**
 * A request ended with an unexpected HTTP status.
 */
public class HttpStatusException extends RuntimeException {

	public final int statusCode;

	public HttpStatusException(int statusCode, String method, String message) {
		// Method PUT, status 412 and a null message give 'PUT failed with status 412'.
		super(method + " failed with status " + statusCode + (message == null ? "" : ": " + message));
		this.statusCode = statusCode;
	}
}
