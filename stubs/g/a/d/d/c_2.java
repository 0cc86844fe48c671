// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** The calendar-proxy-read-for property. */
public abstract class c_2 extends k
{
	public static String e()
	{
		return "calendar-proxy-read-for";
	}

	/** The hrefs. */
	public abstract Iterable<String> d();
}
