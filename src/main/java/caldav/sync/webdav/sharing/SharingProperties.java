/*
 * Declares the allowed-sharing-modes property in the DavProperties.CALENDARSERVER namespace;
 * PropertyName::names turns its value into a set.
 */
package caldav.sync.webdav.sharing;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;
import g.a.B.c_2;

import java.util.Set;

/**
 * CalendarServer sharing properties.
 */
public final class SharingProperties {

	public static final PropertyName<Set<c_2>> ALLOWED_SHARING_MODES = new PropertyName<>(DavProperties.CALENDARSERVER, "allowed-sharing-modes", PropertyName::names);
}
