/*
 * Wraps a value, passing it unchanged to the superclass constructor.
 */
package app.core.optional;

import g.a.t.d_2;


/**
 * An optional value that is present unless it is null.
 */
public final class NullableValue<T> extends d_2<T>
{
	public NullableValue(T value)
	{
		super(value);
	}
}
