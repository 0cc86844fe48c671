// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** The calendar-home-set property. */
public abstract class b_2 extends k
{
	public static String e()
	{
		return "calendar-home-set";
	}

	/** The hrefs. */
	public abstract Iterable<String> d();
}
