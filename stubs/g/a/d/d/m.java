// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

import java.net.URI;

/** One response entry of a multistatus: its absolute href and its properties. */
public abstract class m
{
	public abstract URI c();

	/** The property of that local name in any namespace, or null. */
	public abstract k a(String localName);

	public abstract k a(String localName, String namespace);
}
