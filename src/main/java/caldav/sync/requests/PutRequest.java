/*
 * Sends a PUT whose preconditions are set as headers before it is sent.
 */
package caldav.sync.requests;

import java.net.URI;

/**
 * PUT, optionally conditional on the current ETag (If-Match) or on there being no resource (If-None-Match).
 */
public class PutRequest extends BaseRequest {

	public PutRequest(URI uri) {
		super("PUT", uri);
	}

	public void setIfNoneMatchAny() {
		// With "*" the server must refuse the PUT when a resource already exists at the URI.
		setHeader("If-None-Match", "*");
	}

	/**
	 * Sends If-Match with the ETag as it is, for servers that compare it unquoted.
	 */
	public void setIfMatchUnquoted(String etag) {
		// A null ETag leaves the request unconditional.
		if (etag != null) {
			setHeader("If-Match", etag);
		}
	}
}
