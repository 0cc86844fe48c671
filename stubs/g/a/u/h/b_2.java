// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.h;

import g.a.t.d_2;
import g.a.u.f_2;

/** A URI made of scheme, authority and path. */
public final class b_2 implements f_2
{
	private final String scheme;
	private final String authority;
	private final g.a.u.c_2 path;

	public b_2(String scheme, String authority, g.a.u.c_2 path)
	{
		this.scheme = scheme;
		this.authority = authority;
		this.path = path;
	}

	@Override
	public g.a.n.h.a_2<String> a()
	{
		return new d_2<>(scheme);
	}

	@Override
	public g.a.n.h.a_2<String> e()
	{
		return new d_2<>(authority);
	}

	@Override
	public g.a.u.c_2 c()
	{
		return path;
	}
}
