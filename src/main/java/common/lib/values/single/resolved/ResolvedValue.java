/*
 * Returns the optional's value when it is present, and only otherwise asks the fallback; each
 * value() call checks the optional again.
 */
package common.lib.values.single.resolved;

import g.a.n.h.a_2;


/**
 * The value of an optional, or a fallback when it is absent.
 */
public final class ResolvedValue<T> implements g.a.n.k.a_2<T>
{
	private final a_2<T> optional;
	private final g.a.n.k.a_2<T> fallback;


	public ResolvedValue(a_2<T> optional, g.a.n.k.a_2<T> fallback)
	{
		this.optional = optional;
		this.fallback = fallback;
	}


	public ResolvedValue(a_2<T> optional, T fallback)
	{
		// The fixed fallback is wrapped in a lambda that returns the same object every time.
		this(optional, () -> fallback);
	}


	@Override
	public T value()
	{
		return optional.isPresent() ? optional.value() : fallback.value();
	}
}
