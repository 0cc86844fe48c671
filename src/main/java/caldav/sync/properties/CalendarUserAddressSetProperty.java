/*
 * Reads calendar-user-address-set as the hrefs inside the element. Unlike the other href sets, it
 * returns a List.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * CALDAV:calendar-user-address-set: the principal's calendar user addresses (mailto: and others).
 */
public class CalendarUserAddressSetProperty extends g.a.d.d.e_2 implements DavProperty {

	private final c_2 name;
	private final Element element;

	CalendarUserAddressSetProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "calendar-user-address-set";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public List<String> d() {
		// Empty when there is no element, as for an object made only to request the property.
		return element == null ? Collections.emptyList() : XmlElement.hrefs(element);
	}
}
