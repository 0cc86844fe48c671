// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.h.a;

import java.util.Iterator;

/** The first element of an iterable, if any. */
public final class b_2<T> implements g.a.n.h.a_2<T>
{
	private final Iterable<T> source;

	public b_2(Iterable<T> source)
	{
		this.source = source;
	}

	@Override
	public boolean isPresent()
	{
		return source.iterator().hasNext();
	}

	@Override
	public T value()
	{
		Iterator<T> iterator = source.iterator();
		return iterator.next();
	}
}
