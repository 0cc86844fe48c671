/*
 * Wraps an iterator and skips the elements the predicate rejects, reading one element ahead so
 * hasNext can answer.
 */
package app.core.iterators.decorators;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;


/**
 * Iterates the elements of the given iterator that the filter accepts.
 */
public final class FilteringIterator<T> implements Iterator<T>
{
	private final Iterator<T> delegate;
	private final Predicate<T> filter;
	private T next;
	private boolean hasNext;


	public FilteringIterator(Iterator<T> delegate, Predicate<T> filter)
	{
		this.delegate = delegate;
		this.filter = filter;
	}


	@Override
	public boolean hasNext()
	{
		// Pulls elements until one passes; further hasNext calls do not advance, because hasNext
		// stays true until next consumes the element.
		while (!hasNext && delegate.hasNext())
		{
			next = delegate.next();
			hasNext = filter.test(next);
		}
		return hasNext;
	}


	@Override
	public T next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("no more matching elements");
		}
		// Clearing the flag makes the following hasNext fetch a new element.
		hasNext = false;
		return next;
	}
}
