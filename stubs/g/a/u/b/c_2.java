// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.b;

/** Path segments. */
public final class c_2
{
	/** The segment that names the current directory. */
	public static final String a = ".";
}
