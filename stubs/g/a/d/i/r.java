// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.i;

/** Basic DAV properties. */
public final class r
{
	public static final class c_2
	{
		/** DAV:displayname */
		public static final q<String> a = q.text("DAV:", "displayname");
	}
}
