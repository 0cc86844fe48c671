/*
 * Wraps a source Iterable so each new iterator yields only the elements the filter accepts,
 * testing them one by one as the caller advances.
 */
package caldav.functions.iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * The elements of an Iterable that pass a filter, taken lazily.
 */
public final class FilteredIterable<T> implements Iterable<T> {

	private final Iterable<T> source;
	private final Predicate<? super T> filter;

	public FilteredIterable(Iterable<T> source, Predicate<? super T> filter) {
		this.source = source;
		this.filter = filter;
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<T> elements = source.iterator();
		return new Iterator<T>() {
			private T next;
			private boolean ready;

			@Override
			public boolean hasNext() {
				// Pulls source elements until one passes; further calls before next() keep the
				// held element and consume nothing more.
				while (!ready && elements.hasNext()) {
					next = elements.next();
					ready = filter.test(next);
				}
				return ready;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing the flag makes the following hasNext() fetch a fresh element instead of
				// returning this one again.
				ready = false;
				return next;
			}
		};
	}
}
