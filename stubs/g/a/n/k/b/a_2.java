// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.k.b;

/** The value of an optional, or a fallback when it is absent. */
public final class a_2<T> implements g.a.n.k.a_2<T>
{
	private final g.a.n.h.a_2<T> optional;
	private final T fallback;

	public a_2(g.a.n.h.a_2<T> optional, T fallback)
	{
		this.optional = optional;
		this.fallback = fallback;
	}

	@Override
	public T value()
	{
		return optional.a(fallback);
	}
}
