/*
 * Wraps a supported-calendar-component-set element, or no element when the object only names the
 * property for a request. It reads the element as the name attributes of its CalDAV comp children.
 * DavProperties.parse picks this class for that name.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.d.o;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * CALDAV:supported-calendar-component-set: the names of the CALDAV:comp children.
 */
public class CalendarComponentSetProperty extends o implements DavProperty {

	private final c_2 name;
	private final Element element;

	CalendarComponentSetProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "supported-calendar-component-set";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public Iterable<String> d() {
		List<String> components = new ArrayList<>();
		// A null element gives an empty list. A comp without a name attribute adds an empty
		// string, which is what DOM getAttribute returns.
		if (element != null) {
			for (Element comp : XmlElement.children(element, DavProperties.CALDAV, "comp")) {
				components.add(comp.getAttribute("name"));
			}
		}
		return components;
	}
}
