// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.l;

import java.util.Collections;

/** Empty iterables. */
public final class c_2
{
	public static <T> Iterable<T> a()
	{
		return Collections.emptyList();
	}
}
