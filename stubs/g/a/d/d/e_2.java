// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** The calendar-user-address-set property. */
public abstract class e_2 extends k
{
	public static String e()
	{
		return "calendar-user-address-set";
	}

	/** The hrefs, may be null. */
	public abstract java.util.List<String> d();
}
