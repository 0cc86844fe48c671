/*
 * Sends a POST to the given URI, adding nothing to BaseRequest.
 */
package caldav.sync.requests;

import java.net.URI;

/**
 * POST of a new member, e.g. to a collection's add-member URL.
 */
public class PostRequest extends BaseRequest {

	public PostRequest(URI uri) {
		super("POST", uri);
	}
}
