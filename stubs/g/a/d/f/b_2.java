// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.f;

import g.a.B.c_2;
import g.a.d.i.q;

import org.w3c.dom.Element;

import java.util.HashSet;
import java.util.Set;

/** Report properties. */
public final class b_2
{
	public static final class a_2
	{
		/** DAV:supported-report-set: the names of the reports. */
		public static final q<Set<c_2>> d = new q<>(c_2.a("DAV:", "supported-report-set"), e -> {
			Set<c_2> result = new HashSet<>();
			for (Element supported : q.children(e))
			{
				for (Element report : q.children(supported))
				{
					for (Element name : q.children(report))
					{
						result.add(q.name(name));
					}
				}
			}
			return result;
		});
	}
}
