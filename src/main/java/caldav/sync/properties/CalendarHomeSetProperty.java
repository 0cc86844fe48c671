/*
 * Reads calendar-home-set, and also addressbook-home-set, which DavProperties.parse maps to this
 * class, as the hrefs inside the element.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * CALDAV:calendar-home-set: the hrefs of the principal's calendar homes.
 */
public class CalendarHomeSetProperty extends g.a.d.d.b_2 implements DavProperty {

	private final c_2 name;
	private final Element element;

	CalendarHomeSetProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "calendar-home-set";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public Iterable<String> d() {
		// Empty when there is no element, which is the case when the object only names the
		// property for a request.
		return element == null ? Collections.emptyList() : XmlElement.hrefs(element);
	}
}
