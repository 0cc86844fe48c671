/*
 * Collects properties to request and renders them as a DAV:propfind whose DAV:prop holds one empty
 * element per property. The depth is sent as the Depth header.
 */
package caldav.http.entities;

import caldav.http.HttpClientHolder;
import caldav.sync.webdav.Depth;
import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.i.q;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A PROPFIND for the given properties.
 */
public class PropFindEntity extends DavEntity {

	private final Depth depth;
	private final List<q<?>> properties = new ArrayList<>();

	public PropFindEntity(HttpClientHolder client, Depth depth) {
		super(client, "PROPFIND");
		this.depth = depth;
	}

	/**
	 * Calls accumulate in order; duplicates are kept and rendered twice.
	 */
	public void add(q<?>... properties) {
		Collections.addAll(this.properties, properties);
	}

	@Override
	public Map<String, String> getHeaders() {
		return Collections.singletonMap("Depth", depth.value);
	}

	@Override
	public XmlElement toXml() {
		// If no properties were added, the DAV:prop element is empty.
		XmlElement prop = new XmlElement("DAV:", "prop");
		for (q<?> property : properties) {
			c_2 name = property.a();
			prop.addChild(new XmlElement(name.b, name.c));
		}
		return new XmlElement("DAV:", "propfind").addChild(prop);
	}
}
