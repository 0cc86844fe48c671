/*
 * Reads calendar-proxy-write-for as the hrefs inside the element. DavProperties.parse builds it
 * for that name, with or without an element.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * CS:calendar-proxy-write-for: the principals this one may write for.
 */
public class CalendarProxyWriteForProperty extends g.a.d.d.d_2 implements DavProperty {

	private final c_2 name;
	private final Element element;

	CalendarProxyWriteForProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "calendar-proxy-write-for";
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
