/*
 * Checked exception with only a message, so callers must declare or catch it.
 */
package caldav.sync.exceptions;

/**
 * A DAV operation failed, e.g. because the collection does not exist.
 */
public class DavException extends Exception {

	public DavException(String message) {
		super(message);
	}
}
