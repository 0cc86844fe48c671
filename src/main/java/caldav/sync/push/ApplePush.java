/*
 * Defines the typed name of the CalendarServer push-topic property, read as text;
 * DavProperties.create also puts this name in that namespace.
 */
package caldav.sync.push;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;

/**
 * Apple (CalendarServer) push properties.
 */
public final class ApplePush {

	public static final class Properties {
		public static final PropertyName<String> PUSH_TOPIC = new PropertyName<>(DavProperties.CALENDARSERVER, "push-topic", PropertyName::text);
	}
}
