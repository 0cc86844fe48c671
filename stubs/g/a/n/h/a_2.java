// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.h;

import java.util.NoSuchElementException;

/** An optional value. */
public interface a_2<T>
{
	boolean isPresent();

	/** @throws NoSuchElementException when absent. */
	T value();

	/** The value, or the fallback when absent. */
	default T a(T fallback)
	{
		return isPresent() ? value() : fallback;
	}
}
