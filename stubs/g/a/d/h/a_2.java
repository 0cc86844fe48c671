// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.h;

import g.a.d.i.q;

import org.w3c.dom.Element;

import java.util.HashSet;
import java.util.Set;

/** CalDAV component properties. */
public final class a_2
{
	public static final class a_3
	{
		/** CALDAV:supported-calendar-component-set: the component names. */
		public static final q<Set<String>> c = new q<>(g.a.B.c_2.a("urn:ietf:params:xml:ns:caldav", "supported-calendar-component-set"), e -> {
			Set<String> result = new HashSet<>();
			for (Element comp : q.children(e))
			{
				result.add(comp.hasAttribute("name") ? comp.getAttribute("name") : null);
			}
			return result;
		});
	}
}
