/*
 * Base for WebDAV request bodies. It keeps the client holder and method name, adds no headers by
 * default, and leaves building the XML to subclasses.
 */
package caldav.http.entities;

import caldav.http.HttpClientHolder;
import caldav.xml.XmlElement;

import java.util.Collections;
import java.util.Map;

/**
 * The XML body of a WebDAV method, with the client that sends it.
 */
public abstract class DavEntity {

	private final HttpClientHolder client;
	private final String method;

	protected DavEntity(HttpClientHolder client, String method) {
		this.client = client;
		this.method = method;
	}

	public HttpClientHolder getClient() {
		return client;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Subclasses override this to add headers such as Depth.
	 */
	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	public abstract XmlElement toXml();
}
