// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.e;

/** A relative path of one segment. */
public final class f_2 implements g.a.u.c_2
{
	private final String segment;

	public f_2(String segment)
	{
		this.segment = segment;
	}

	@Override
	public String a()
	{
		return segment;
	}
}
