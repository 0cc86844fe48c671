/*
 * Builds a calendar-query body: the caller's prop element, then an optional filter.
 */
package caldav.sync.query;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

/**
 * A CALDAV:calendar-query: the properties to return and a filter.
 */
public class CalendarQuery {

	private XmlElement filter;

	public void setFilter(XmlElement filter) {
		this.filter = filter;
	}

	public XmlElement toXml(XmlElement prop) {
		XmlElement query = new XmlElement(DavProperties.CALDAV, "calendar-query").addChild(prop);
		// The filter is wrapped in a CalDAV filter element; when none is set, the body carries
		// only the prop.
		if (filter != null) {
			query.addChild(new XmlElement(DavProperties.CALDAV, "filter").addChild(filter));
		}
		return query;
	}
}
