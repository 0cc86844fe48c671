// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** The current-user-privilege-set property. */
public abstract class g_2 extends k
{
	public static String e()
	{
		return "current-user-privilege-set";
	}

	/** The privilege local names. */
	public abstract Iterable<String> d();
}
