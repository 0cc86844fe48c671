/*
 * Copies the status, reason phrase, headers and whole body out of an HttpResponse at construction,
 * so the body can be read again later. Header lookups ignore case, and the body can be reopened
 * until consumeContent drops it.
 */
package caldav.sync.requests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * A response read in full: status, headers and body.
 */
public class Response {

	private final int status;
	private final String message;
	private final Header[] headers;
	private byte[] body;

	public Response(HttpResponse response) throws IOException {
		status = response.getStatusLine().getStatusCode();
		message = response.getStatusLine().getReasonPhrase();
		headers = response.getAllHeaders();
		// EntityUtils reads the entity to its end here; a missing entity leaves body null.
		body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		// Any 2xx status counts, for example 207 Multi-Status; a 3xx does not.
		return status >= 200 && status < 300;
	}

	public List<Header> getHeaders(String name) {
		// Never returns null: when no header matches, the list is empty.
		List<Header> result = new ArrayList<>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				result.add(header);
			}
		}
		return result;
	}

	public String getHeader(String name) {
		List<Header> result = getHeaders(name);
		return result.isEmpty() ? null : result.get(0).getValue();
	}

	/**
	 * The body, null if there is none or it has been consumed.
	 */
	public InputStream getContent() {
		// Each call opens a new stream over the same bytes, so the body can be read more than
		// once; an empty body is treated like a missing one.
		return body == null || body.length == 0 ? null : new ByteArrayInputStream(body);
	}

	/**
	 * Releases the body.
	 */
	public void consumeContent() {
		body = null;
	}
}
