/*
 * Passes the value to the superclass constructor unchanged, with no null check here.
 */
package common.lib.values.optional.holders;

import g.a.t.d_2;


/**
 * An optional holding a (non-null) value.
 */
public final class PresentValue<T> extends d_2<T>
{
	public PresentValue(T value)
	{
		super(value);
	}
}
