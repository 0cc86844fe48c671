/*
 * A Depth 1 REPORT whose body is a calendar-query wrapped around the properties from prop(), built
 * when the body is asked for.
 */
package caldav.sync.requests;

import caldav.sync.query.CalendarQuery;
import caldav.xml.XmlElement;

import java.net.URI;

/**
 * REPORT calendar-query on the members of a calendar.
 */
public class CalendarQueryRequest extends DavRequest {

	/**
	 * Starts with an empty query, so body() works even if setQuery is never called.
	 */
	private CalendarQuery query = new CalendarQuery();

	public CalendarQueryRequest(URI uri) {
		super("REPORT", uri);
		setDepth(1);
	}

	public void setQuery(CalendarQuery query) {
		this.query = query;
	}

	@Override
	protected XmlElement body() {
		return query.toXml(prop());
	}
}
