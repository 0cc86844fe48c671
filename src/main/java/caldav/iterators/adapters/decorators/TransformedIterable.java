/*
 * Maps each element of a source iterable through a function on demand. Every iterator takes a
 * fresh source iterator, and the function runs once per next call, never ahead.
 */
package caldav.iterators.adapters.decorators;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The elements of an Iterable mapped by a function, lazily.
 */
public final class TransformedIterable<F, T> implements Iterable<T> {

	private final Function<? super F, ? extends T> function;
	private final Iterable<? extends F> source;

	public TransformedIterable(Function<? super F, ? extends T> function, Iterable<? extends F> source) {
		this.function = function;
		this.source = source;
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<? extends F> elements = source.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return elements.hasNext();
			}

			@Override
			public T next() {
				// The function is applied only here, so iterating the iterable again applies it
				// again to every element.
				return function.apply(elements.next());
			}
		};
	}
}
