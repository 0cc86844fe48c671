package app.core.optional;

import java.util.NoSuchElementException;


/**
 * An optional value that is present unless it is null.
 */
public final class NullableValue<T>
{
	private final T value;


	public NullableValue(T value)
	{
		this.value = value;
	}


	public boolean isPresent()
	{
		return value != null;
	}


	public T value()
	{
		if (value == null)
		{
			throw new NoSuchElementException("no value present");
		}
		return value;
	}
}
