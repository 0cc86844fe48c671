// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.e.b;

import java.util.Iterator;
import java.util.function.Function;

/** The elements of an iterable, mapped by a function. */
public final class b_2<F, T> implements Iterable<T>
{
	private final Function<? super F, ? extends T> function;
	private final Iterable<F> source;

	public b_2(Function<? super F, ? extends T> function, Iterable<F> source)
	{
		this.function = function;
		this.source = source;
	}

	@Override
	public Iterator<T> iterator()
	{
		Iterator<F> iterator = source.iterator();
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}

			@Override
			public T next()
			{
				return function.apply(iterator.next());
			}
		};
	}
}
