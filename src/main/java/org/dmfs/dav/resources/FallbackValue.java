/*
 * Calls the producer anew on every value() call; any Exception it throws yields the fallback,
 * while Errors still propagate.
 */
package org.dmfs.dav.resources;

import java.util.concurrent.Callable;

/**
 * The value of a producer, or a fallback if the producer fails.
 */
public final class FallbackValue<T>
{
	private final Callable<? extends T> producer;
	private final T fallback;


	public FallbackValue(Callable<? extends T> producer, T fallback)
	{
		this.producer = producer;
		this.fallback = fallback;
	}


	public T value()
	{
		try
		{
			return producer.call();
		}
		catch (Exception e)
		{
			return fallback;
		}
	}
}
