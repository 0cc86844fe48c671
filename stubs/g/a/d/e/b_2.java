// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.e;

import g.a.d.i.q;

/** Apple and CardDAV collection properties. */
public final class b_2
{
	public static final class a_2
	{
		/** CARDDAV:addressbook-description, the description of an address book. */
		public static final q<String> a = q.text("urn:ietf:params:xml:ns:carddav", "addressbook-description");

		/** The calendar colour "#RRGGBB" or "#RRGGBBAA" as an opaque ARGB value. */
		public static final q<Integer> b = new q<>(g.a.B.c_2.a("http://apple.com/ns/ical/", "calendar-color"), e -> {
			String value = e.getTextContent().trim().replaceFirst("^#", "");
			try
			{
				long rgb = Long.parseLong(value.length() > 6 ? value.substring(0, 6) : value, 16);
				return (int) rgb | 0xff000000;
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
		});
	}
}
