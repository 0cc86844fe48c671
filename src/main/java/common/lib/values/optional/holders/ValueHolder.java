/*
 * Passes the value to the superclass constructor unchanged, whether it is null or not.
 */
package common.lib.values.optional.holders;

import g.a.t.d_2;


/**
 * An optional that is present unless its value is null.
 */
public final class ValueHolder<T> extends d_2<T>
{
	public ValueHolder(T value)
	{
		super(value);
	}
}
