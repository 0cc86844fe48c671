/*
 * Reads resourcetype as a list of namespace-qualified strings, one for each child element, so
 * callers test for a type with hasType.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.d.k;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * DAV:resourcetype. Types are written as namespace + ":" + name, e.g. "DAV::collection".
 */
public class ResourceTypeProperty extends k implements DavProperty {

	private final c_2 name;
	private final Element element;

	ResourceTypeProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "resourcetype";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	public List<String> getTypes() {
		List<String> types = new ArrayList<>();
		if (element != null) {
			for (Element type : XmlElement.children(element, null, null)) {
				// A DAV collection child gives 'DAV::collection', because the DAV namespace
				// already ends in ':'; a CalDAV calendar child gives
				// 'urn:ietf:params:xml:ns:caldav:calendar'.
				types.add(XmlElement.namespace(type) + ":" + type.getLocalName());
			}
		}
		return types;
	}

	public boolean hasType(String type) {
		// Rebuilds the list on each call; false when there is no element.
		return getTypes().contains(type);
	}
}
