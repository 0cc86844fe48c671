// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.l.a;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/** The elements of an iterable that a filter accepts. */
public class b_2<T> implements Iterable<T>
{
	private final Iterable<T> source;
	private final Predicate<? super T> filter;

	public b_2(Iterable<T> source, Predicate<? super T> filter)
	{
		this.source = source;
		this.filter = filter;
	}

	@Override
	public Iterator<T> iterator()
	{
		Iterator<T> iterator = source.iterator();
		return new Iterator<T>()
		{
			private T next;
			private boolean ready;

			@Override
			public boolean hasNext()
			{
				while (!ready && iterator.hasNext())
				{
					next = iterator.next();
					ready = filter.test(next);
				}
				return ready;
			}

			@Override
			public T next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				ready = false;
				return next;
			}
		};
	}
}
