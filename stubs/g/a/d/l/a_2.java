// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.l;

import g.a.d.i.q;

import java.net.URI;

/** Collection properties of RFC 5995. */
public final class a_2
{
	/** DAV:add-member, the (relative) URL to POST new members to. */
	public static final q<URI> a = q.href("DAV:", "add-member");
}
