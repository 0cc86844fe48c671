// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.m.c;

import java.util.function.Predicate;

/** Accepts every element that is not null. */
public final class c_2<T> implements Predicate<T>
{
	@Override
	public boolean test(T element)
	{
		return element != null;
	}
}
