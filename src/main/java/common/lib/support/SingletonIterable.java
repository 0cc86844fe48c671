/*
 * Each iterator() call gives a new iterator over the one element; the element may be null, and
 * remove() is unsupported.
 */
package common.lib.support;

import java.util.Collections;
import java.util.Iterator;


/**
 * An iterable of one element.
 */
public final class SingletonIterable<T> implements Iterable<T>
{
	private final T element;


	public SingletonIterable(T element)
	{
		this.element = element;
	}


	@Override
	public Iterator<T> iterator()
	{
		return Collections.singleton(element).iterator();
	}
}
