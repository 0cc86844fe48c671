/*
 * Sends OPTIONS and reads the DAV and Allow headers of the stored response as comma-separated
 * token lists.
 */
package caldav.sync.requests;

import java.net.URI;
import java.util.List;

import org.apache.http.Header;

/**
 * OPTIONS: the DAV compliance classes and allowed methods of a resource.
 */
public class OptionsRequest extends BaseRequest implements g.a.d.c.g_2 {

	public OptionsRequest(URI uri) {
		super("OPTIONS", uri);
	}

	public List<Header> getHeaders(String name) {
		return getEntity() == null ? null : getEntity().getHeaders(name);
	}

	public boolean lacksDavHeaders() {
		// Also true before any response arrives, because getHeaders then returns null.
		return getHeaders("DAV") == null || getHeaders("DAV").isEmpty();
	}

	public boolean hasDavHeader(String complianceClass) {
		return hasToken("DAV", complianceClass);
	}

	public boolean allowsMethod(String method) {
		return hasToken("Allow", method);
	}

	private boolean hasToken(String header, String token) {
		if (getEntity() != null) {
			for (Header value : getEntity().getHeaders(header)) {
				// One header may list several tokens; each is trimmed and compared ignoring case,
				// so "Allow: GET, put" matches "PUT".
				for (String part : value.getValue().split(",")) {
					if (part.trim().equalsIgnoreCase(token)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
