/*
 * Builds the XML body of a PROPFIND or REPORT from the properties added to it. After a successful
 * response, it parses the multistatus body into DavResource objects and passes them one at a time
 * to onResponse. Subclasses supply body(), usually wrapping prop(), and entity() serializes it as
 * UTF-8 application/xml. Add properties and set the handler before the request is sent, because
 * body() reads the property list when the entity is built.
 */
package caldav.sync.requests;

import caldav.http.MultiStatusResponse;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavProperty;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.ResponseHandler;
import caldav.xml.XmlElement;
import g.a.d.d.k;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Element;

/**
 * A WebDAV request (PROPFIND or REPORT) for a list of properties, whose multistatus responses go to a handler one by one.
 */
public abstract class DavRequest extends BaseRequest {

	/**
	 * Kept in the order added; prop() casts each one to DavProperty and asks it to add its request
	 * element.
	 */
	private final List<k> properties = new ArrayList<>();
	private ResponseHandler handler;
	private String syncToken;

	protected DavRequest(String method, URI uri) {
		super(method, uri);
	}

	public void addProperty(k property) {
		properties.add(property);
	}

	public void setResponseHandler(ResponseHandler handler) {
		this.handler = handler;
	}

	public void setDepth(int depth) {
		setHeader("Depth", Integer.toString(depth));
	}

	/**
	 * The DAV:prop element naming the requested properties.
	 */
	protected XmlElement prop() {
		XmlElement prop = new XmlElement(DavProperties.DAV, "prop");
		for (k property : properties) {
			((DavProperty) property).request(prop);
		}
		return prop;
	}

	protected abstract XmlElement body();

	@Override
	protected HttpEntity entity() {
		return new StringEntity(body().toString(), ContentType.create("application/xml", StandardCharsets.UTF_8));
	}

	/**
	 * Parses the multistatus of a successful response and hands each response to the handler.
	 */
	@Override
	public boolean handle(Response response) throws IOException {
		// A failed status from BaseRequest skips parsing, so the handler is not called and the
		// sync token keeps its old value.
		if (!super.handle(response)) {
			return false;
		}
		InputStream content = response.getContent();
		// An absent or empty body counts as success with nothing to hand on, and syncToken keeps
		// its previous value.
		if (content == null) {
			return true;
		}
		MultiStatusResponse multiStatus = new MultiStatusResponse(uri, content);
		// The body is released once parsed, because the resources below are built from the parsed
		// elements.
		response.consumeContent();
		syncToken = multiStatus.getSyncToken();
		for (Element element : multiStatus.getResponses()) {
			// When onResponse returns false the loop stops, so later responses are neither handled
			// nor seen by subclasses.
			if (!onResponse(new DavResource(uri, element))) {
				break;
			}
		}
		return true;
	}

	protected boolean onResponse(DavResource resource) {
		// With no handler every response is accepted, so the loop runs to the end.
		return handler == null || handler.handle(resource);
	}

	/**
	 * The DAV:sync-token the server returned, if any.
	 */
	public String getSyncToken() {
		return syncToken;
	}
}
