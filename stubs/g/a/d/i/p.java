// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.i;

import java.net.URI;

/** One response of a multistatus with typed access to its properties. */
public abstract class p
{
	/** -1 for a response that carries properties, else the status of a response-level error. */
	public abstract int c();

	/** The absolute href of the response. */
	public abstract URI b();

	/** The value of the property from a successful propstat, or null. */
	public abstract <T> T a(q<T> property);
}
