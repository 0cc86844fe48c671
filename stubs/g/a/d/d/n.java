// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** A text property. */
public abstract class n extends k
{
	public abstract String d();

	/** True when the property element has no content. */
	public abstract boolean e();
}
