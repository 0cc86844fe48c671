package caldav.sync.requests;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * OPTIONS: the DAV compliance classes and allowed methods of a resource.
 */
public class OptionsRequest extends g.a.d.c.g_2 implements HttpRequest {

	private final URI uri;
	private Response response;

	public OptionsRequest(URI uri) {
		this.uri = uri;
	}

	@Override
	public HttpUriRequest toHttp() {
		return new HttpOptions(uri);
	}

	@Override
	public boolean handle(Response response) throws IOException {
		this.response = response;
		return response.isSuccess();
	}

	@Override
	public Response getEntity() {
		return response;
	}

	public List<Header> getHeaders(String name) {
		return response == null ? null : response.getHeaders(name);
	}

	public boolean lacksDavHeaders() {
		return getHeaders("DAV") == null || getHeaders("DAV").isEmpty();
	}

	public boolean hasDavHeader(String complianceClass) {
		return hasToken("DAV", complianceClass);
	}

	public boolean allowsMethod(String method) {
		return hasToken("Allow", method);
	}

	private boolean hasToken(String header, String token) {
		if (response != null) {
			for (Header value : response.getHeaders(header)) {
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
