// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.h;

import g.a.u.f_2;

/** The text form of a URI. */
public final class c_2
{
	private final f_2 uri;

	public c_2(f_2 uri)
	{
		this.uri = uri;
	}

	@Override
	public String toString()
	{
		return uri.a().a("") + ":" + (uri.e().isPresent() ? "//" + uri.e().value() : "") + uri.c().a();
	}
}
