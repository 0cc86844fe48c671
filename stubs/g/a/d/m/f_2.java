// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.m;

import g.a.d.i.q;

/** CalDAV collection properties. */
public final class f_2
{
	public static final class a_2
	{
		/** CALDAV:calendar-description */
		public static final q<String> a = q.text("urn:ietf:params:xml:ns:caldav", "calendar-description");
	}
}
