/*
 * Gathers typed names of server-specific properties for callers. The ones built here pair a
 * namespace from DavProperties and a local name with a PropertyName parser for the value type.
 */
package caldav.sync;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;
import g.a.d.i.q;

/**
 * Widespread properties outside the standards (Apple and CalendarServer extensions).
 */
public final class ServerSpecific {

	public static final class Properties {
		public static final q<Integer> CALENDAR_COLOR = g.a.d.e.b_2.a_2.b;
		public static final PropertyName<Integer> CALENDAR_ORDER = new PropertyName<>(DavProperties.ICAL, "calendar-order", PropertyName::integer);
		/**
		 * Read as text, while calendar-order is read as an integer.
		 */
		public static final PropertyName<String> CALENDAR_TIMEZONE = new PropertyName<>(DavProperties.CALDAV, "calendar-timezone", PropertyName::text);
		public static final PropertyName<String> GETCTAG = new PropertyName<>(DavProperties.CALENDARSERVER, "getctag", PropertyName::text);
	}
}
