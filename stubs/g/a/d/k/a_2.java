// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.k;

import g.a.d.i.q;

/** Binding properties. */
public final class a_2
{
	public static final class a_3
	{
		/** DAV:resource-id (RFC 5842), the href of the resource id. */
		public static final q<String> a = new q<>(g.a.B.c_2.a("DAV:", "resource-id"), e -> {
			java.net.URI href = q.href("DAV:", "resource-id").a(e);
			return href == null ? null : href.toString();
		});
	}
}
