/*
 * Gathers typed names of the collection properties a sync reads. The ones built here pair a
 * namespace and a local name with a PropertyName parser that turns the response element into the
 * value type, e.g. a set of names for resourcetype.
 */
package caldav.sync.core;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;
import g.a.B.c_2;
import g.a.d.i.q;

import java.net.URI;
import java.util.Set;

/**
 * The core collection properties (WebDAV, and the CalDAV ones every calendar has).
 */
public final class CoreDav {

	public static final class Properties {
		public static final PropertyName<Set<c_2>> RESOURCE_TYPE = new PropertyName<>(DavProperties.DAV, "resourcetype", PropertyName::names);
		/**
		 * Read as text; SyncCollectionHandler treats a null or empty token as a first sync and
		 * counts every member as new.
		 */
		public static final PropertyName<String> SYNC_TOKEN = new PropertyName<>(DavProperties.DAV, "sync-token", PropertyName::text);
		public static final q<Set<String>> SUPPORTED_CALENDAR_COMPONENT_SET = g.a.d.h.a_2.a_3.c;
		public static final q<String> CALENDAR_DESCRIPTION = g.a.d.m.f_2.a_2.a;
		public static final q<String> RESOURCE_ID = g.a.d.k.a_2.a_3.a;
		public static final q<URI> ADD_MEMBER = g.a.d.l.a_2.a;
	}
}
