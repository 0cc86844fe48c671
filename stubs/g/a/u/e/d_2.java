// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.e;

import java.net.URI;

/** A path resolved against a base path (RFC 3986 merge, dot segments removed). */
public final class d_2 implements g.a.u.c_2
{
	private final g.a.u.c_2 base;
	private final g.a.u.c_2 reference;

	public d_2(g.a.u.c_2 base, g.a.u.c_2 reference)
	{
		this.base = base;
		this.reference = reference;
	}

	@Override
	public String a()
	{
		String basePath = base.a().isEmpty() ? "/" : base.a();
		return URI.create(basePath).resolve(reference.a()).normalize().getRawPath();
	}
}
