/*
 * Sends a GET and exposes the stored response body as a stream.
 */
package caldav.sync.requests;

import java.io.InputStream;
import java.net.URI;

/**
 * GET; the body is kept until consumed.
 */
public class GetRequest extends BaseRequest {

	public GetRequest(URI uri) {
		super("GET", uri);
	}

	public InputStream getContent() {
		// Null before a response arrives, or when that response had no body.
		return getEntity() == null ? null : getEntity().getContent();
	}
}
