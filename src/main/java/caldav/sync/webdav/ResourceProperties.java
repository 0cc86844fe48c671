/*
 * Reads the href, status and property elements of one DAV:response through MultiStatusResponse
 * once, at construction, and answers later lookups from them.
 */
package caldav.sync.webdav;

import caldav.http.MultiStatusResponse;
import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.i.p;
import g.a.d.i.q;

import java.net.URI;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The typed properties of one DAV:response.
 */
public class ResourceProperties extends p {

	private final URI uri;
	private final int status;
	private final List<Element> properties;

	public ResourceProperties(URI base, Element response) {
		uri = MultiStatusResponse.href(base, response);
		status = MultiStatusResponse.status(response);
		properties = MultiStatusResponse.properties(response);
	}

	@Override
	public int c() {
		return status;
	}

	@Override
	public URI b() {
		return uri;
	}

	@Override
	public <T> T a(q<T> key) {
		c_2 name = key.a();
		for (Element property : properties) {
			// A property matches on local name and namespace, where a missing namespace is read as
			// "". The first match is converted by the key, and no match gives null.
			if (name.c.equals(property.getLocalName()) && name.b.equals(XmlElement.namespace(property))) {
				return key.a(property);
			}
		}
		return null;
	}
}
