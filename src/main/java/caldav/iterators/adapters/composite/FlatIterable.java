/*
 * Concatenates several iterables lazily. Each iterator walks the outer iterable once and asks an
 * inner iterable for its iterator only when the previous one is used up, so empty inner iterables
 * are skipped and nothing is copied.
 */
package caldav.iterators.adapters.composite;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of several Iterables one after the other, taken lazily.
 */
public final class FlatIterable<T> implements Iterable<T> {

	private final Iterable<? extends Iterable<? extends T>> sources;

	public FlatIterable(Iterable<? extends Iterable<? extends T>> sources) {
		this.sources = sources;
	}

	@SafeVarargs
	public FlatIterable(Iterable<? extends T>... sources) {
		this(Arrays.asList(sources));
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<? extends Iterable<? extends T>> outer = sources.iterator();
		return new Iterator<T>() {
			// Starting from an empty iterator makes the first hasNext pull in the first inner
			// iterable, so the start needs no special case.
			private Iterator<? extends T> current = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				// This loops rather than stepping once, so a run of empty sources such as [[], [],
				// [x]] is passed over in one call.
				while (!current.hasNext() && outer.hasNext()) {
					current = outer.next().iterator();
				}
				return current.hasNext();
			}

			@Override
			public T next() {
				// Going through hasNext lets next advance to the next non-empty source itself, so
				// callers need not call hasNext first.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return current.next();
			}
		};
	}
}
