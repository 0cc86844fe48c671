/*
 * Signals a missing resource; as an IOException it goes through the callers' normal I/O error
 * handling.
 */
package caldav.transport.errors;

import java.io.IOException;

/**
 * The resource does not exist (404 or 410).
 */
public class NotFoundException extends IOException {

	public NotFoundException(String message) {
		super(message);
	}
}
