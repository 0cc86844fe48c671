/*
 * Constants for WebDAV-Push: the XML namespace and property keys for transports, topic, subscribe
 * URL and supported triggers.
 */
package org.dmfs.android.davpush.properties;

import caldav.schema.PropertyName;
import g.a.B.c_2;
import g.a.d.i.q;
import org.dmfs.android.davpush.a.b_2;
import org.dmfs.android.davpush.a.g_2;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * WebDAV-Push collection properties.
 */
public final class DavPush
{
	public static final String NAMESPACE = "https://bitfire.at/webdav-push";

	public static final class Properties
	{
		public static final q<Map<URI, g_2>> TRANSPORTS = b_2.a_2.c;
		public static final q<String> TOPIC = b_2.a_2.b;
		public static final q<URI> SUBSCRIBE_URL = b_2.a_2.a;
		/**
		 * Unlike the three keys above, which reuse fields of b_2.a_2, this one is built here from
		 * the namespace with PropertyName::names as its parser.
		 */
		public static final PropertyName<Set<c_2>> SUPPORTED_TRIGGERS = new PropertyName<>(NAMESPACE, "supported-triggers", PropertyName::names);
	}
}
