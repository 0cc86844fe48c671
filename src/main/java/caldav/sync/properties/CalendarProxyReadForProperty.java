/*
 * Reads calendar-proxy-read-for as the hrefs inside the element. DavProperties.parse builds it for
 * that name, with or without a response element.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * CS:calendar-proxy-read-for: the principals this one may read for (requested with the proxy properties).
 */
public class CalendarProxyReadForProperty extends g.a.d.d.c_2 implements DavProperty {

	private final c_2 name;
	private final Element element;

	CalendarProxyReadForProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "calendar-proxy-read-for";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public Iterable<String> d() {
		// Empty when there is no element, as for an object made only to request the property.
		return element == null ? Collections.emptyList() : XmlElement.hrefs(element);
	}
}
