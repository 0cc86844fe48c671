// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.l.a;

import java.util.function.Predicate;

/** The elements of an iterable that a predicate accepts. */
public final class g_2<T> extends b_2<T>
{
	public g_2(Predicate<? super T> predicate, Iterable<T> source)
	{
		super(source, predicate);
	}
}
