// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.t;

import java.util.NoSuchElementException;

/** An optional of a value that may be null. */
public class d_2<T> implements e_2<T>
{
	private final T value;

	public d_2(T value)
	{
		this.value = value;
	}

	@Override
	public boolean isPresent()
	{
		return value != null;
	}

	@Override
	public T value()
	{
		if (value == null)
		{
			throw new NoSuchElementException("no value");
		}
		return value;
	}
}
