/*
 * Gathers the method, URI, headers and body in an Apache RequestBuilder and turns them into an
 * HttpUriRequest when toHttp is called. Afterwards it keeps the Response passed to handle, so the
 * status, message, ETag and Location can be read. Subclasses supply the body by overriding
 * entity(). The response getters return null or -1 until handle has run.
 */
package caldav.sync.requests;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;

import shared.libs.utils.CertificateParser;

/**
 * A request with a method, headers and an optional body.
 */
public abstract class BaseRequest implements HttpRequest {

	protected final URI uri;
	private final RequestBuilder builder;
	private HttpEntity entity;
	private Response response;

	protected BaseRequest(String method, URI uri) {
		this.uri = uri;
		this.builder = RequestBuilder.create(method).setUri(uri);
	}

	protected void setHeader(String name, String value) {
		// Removing first keeps each header single-valued, so setting it again replaces the value
		// instead of adding one.
		builder.removeHeaders(name);
		builder.addHeader(name, value);
	}

	/**
	 * Sends If-Match with the ETag quoted; a null ETag makes the request unconditional.
	 */
	public void setIfMatch(String etag) {
		if (etag != null) {
			// Strong ETags get quotes added, so abc becomes "abc"; values already quoted or weak
			// (W/...) are sent unchanged.
			setHeader("If-Match", etag.startsWith("\"") || etag.startsWith("W/") ? etag : "\"" + etag + "\"");
		}
	}

	public void setContentType(String contentType) {
		setHeader("Content-Type", contentType);
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	/**
	 * The body to send; subclasses may build it when the request is sent.
	 */
	protected HttpEntity entity() {
		return entity;
	}

	@Override
	public HttpUriRequest toHttp() {
		// entity() is called only here, so a subclass that overrides it builds its body when the
		// request is built.
		return builder.setEntity(entity()).build();
	}

	@Override
	public boolean handle(Response response) throws IOException {
		// The response is kept even on failure, so its status and message stay readable; the
		// return value only reports success.
		this.response = response;
		return response.isSuccess();
	}

	@Override
	public Response getEntity() {
		return response;
	}

	/**
	 * The status of the response, -1 before the request was sent.
	 */
	public int getStatusCode() {
		return response == null ? -1 : response.getStatus();
	}

	public String getResponseMessage() {
		return response == null ? null : response.getMessage();
	}

	/**
	 * The ETag of the response without its quotes (a weak ETag keeps its "W/" prefix).
	 */
	public String getEtag() {
		return response == null ? null : CertificateParser.unquote(response.getHeader("ETag"));
	}

	public String getLocation() {
		return response == null ? null : response.getHeader("Location");
	}
}
