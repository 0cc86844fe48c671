// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** The supported-calendar-component-set property. */
public abstract class o extends k
{
	public static String e()
	{
		return "supported-calendar-component-set";
	}

	/** The component names. */
	public abstract Iterable<String> d();
}
