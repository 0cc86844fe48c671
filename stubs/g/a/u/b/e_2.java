// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.b;

import g.a.t.d_2;
import g.a.u.f_2;

import java.net.URI;

/** A URI parsed from its text. */
public final class e_2 implements f_2
{
	private final String text;

	public e_2(String text)
	{
		this.text = text;
	}

	@Override
	public g.a.n.h.a_2<String> a()
	{
		return new d_2<>(URI.create(text).getScheme());
	}

	@Override
	public g.a.n.h.a_2<String> e()
	{
		return new d_2<>(URI.create(text).getRawAuthority());
	}

	@Override
	public g.a.u.c_2 c()
	{
		String path = URI.create(text).getRawPath();
		return () -> path == null ? "" : path;
	}
}
