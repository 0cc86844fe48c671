/*
 * Turns one multistatus response element into its URI, its overall status and a map of properties,
 * each built by DavProperties.parse. Handlers look properties up either by name alone or by name
 * and namespace.
 */
package caldav.sync.properties;

import caldav.http.MultiStatusResponse;
import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.d.k;
import g.a.d.d.m;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One DAV:response of a multistatus, with the properties of its successful propstats.
 */
public class DavResource extends m {

	private final URI uri;
	private final int status;
	/**
	 * LinkedHashMap keeps response order, and that order decides which entry the name-only lookup
	 * finds first.
	 */
	private final Map<c_2, k> properties = new LinkedHashMap<>();

	public DavResource(URI base, Element response) {
		uri = MultiStatusResponse.href(base, response);
		status = MultiStatusResponse.status(response);
		for (Element property : MultiStatusResponse.properties(response)) {
			c_2 name = c_2.a(XmlElement.namespace(property), property.getLocalName());
			// A property repeated under the same name replaces the earlier one.
			properties.put(name, DavProperties.parse(name, property));
		}
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * The status of the response as a whole, -1 when its properties were returned.
	 */
	public int getStatus() {
		return status;
	}

	public k getProperty(String name) {
		return a(name);
	}

	@Override
	public URI c() {
		return uri;
	}

	@Override
	public k a(String name) {
		// Linear scan that compares only each key's c field, so when two namespaces use the same
		// name the first in response order wins. It returns null when nothing matches.
		for (Map.Entry<c_2, k> property : properties.entrySet()) {
			if (property.getKey().c.equals(name)) {
				return property.getValue();
			}
		}
		return null;
	}

	@Override
	public k a(String name, String namespace) {
		// Exact lookup; null when the response did not return this property.
		return properties.get(c_2.a(namespace, name));
	}
}
