/*
 * Sends a DELETE to the given URI, adding nothing of its own.
 */
package caldav.sync.requests;

import java.net.URI;

public class DeleteRequest extends BaseRequest {

	public DeleteRequest(URI uri) {
		super("DELETE", uri);
	}
}
