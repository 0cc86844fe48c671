/*
 * Maps property names to property classes. parse chooses the class from the name's c field,
 * compared with local names such as resourcetype. create builds a property without an element, so
 * it can only be requested, and DavResource calls parse with each response element to read values.
 * The namespace constants are shared by the requests and handlers.
 */
package caldav.sync.properties;

import g.a.B.c_2;
import g.a.d.d.k;

import org.w3c.dom.Element;

/**
 * Creates properties by name: empty ones to request, filled ones from a response's elements.
 */
public final class DavProperties {

	public static final String DAV = "DAV:";
	public static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	public static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";
	public static final String CALENDARSERVER = "http://calendarserver.org/ns/";
	public static final String ICAL = "http://apple.com/ns/ical/";

	/**
	 * A property in its usual namespace: DAV:, except for the CalendarServer push-topic.
	 */
	public static k create(String name) {
		// create("push-topic") uses the CalendarServer namespace; create("getetag") uses DAV:.
		return create(name, "push-topic".equals(name) ? CALENDARSERVER : DAV);
	}

	public static k create(String name, String namespace) {
		return parse(c_2.a(namespace, name), null);
	}

	/**
	 * The property of the given name holding the given element (null to request it).
	 */
	public static k parse(c_2 name, Element element) {
		// Only c is switched on, so the namespace never changes the class chosen: a
		// calendar-home-set in any namespace gets CalendarHomeSetProperty.
		switch (name.c) {
			case "resourcetype":
				return new ResourceTypeProperty(name, element);
			case "supported-calendar-component-set":
				return new CalendarComponentSetProperty(name, element);
			case "current-user-privilege-set":
				return new CurrentUserPrivilegeSetProperty(name, element);
			case "addressbook-home-set":
			// Address-book homes share the calendar-home class, since both are read as hrefs.
			case "calendar-home-set":
				return new CalendarHomeSetProperty(name, element);
			case "calendar-proxy-read-for":
				return new CalendarProxyReadForProperty(name, element);
			case "calendar-proxy-write-for":
				return new CalendarProxyWriteForProperty(name, element);
			case "calendar-user-address-set":
				return new CalendarUserAddressSetProperty(name, element);
			default:
				// Every other name, including getetag and calendar-data, becomes a TextProperty,
				// and the casts in ListingHandler and MultigetHandler depend on this.
				return new TextProperty(name, element);
		}
	}
}
