// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.g;

import g.a.B.c_2;
import g.a.d.i.q;

import org.w3c.dom.Element;

import java.util.HashSet;
import java.util.Set;

/** ACL properties. */
public final class e_2
{
	public static final class b_2
	{
		/** DAV:current-user-privilege-set: the names of the privileges. */
		public static final q<Set<c_2>> a = new q<>(c_2.a("DAV:", "current-user-privilege-set"), e -> {
			Set<c_2> result = new HashSet<>();
			for (Element privilege : q.children(e))
			{
				for (Element name : q.children(privilege))
				{
					result.add(q.name(name));
				}
			}
			return result;
		});
	}
}
