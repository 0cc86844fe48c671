// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.h.c;

/** An optional that passes on to another one. */
public abstract class a_2<T> implements g.a.n.h.a_2<T>
{
	private final g.a.n.h.a_2<T> delegate;

	public a_2(g.a.n.h.a_2<T> delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public final boolean isPresent()
	{
		return delegate.isPresent();
	}

	@Override
	public final T value()
	{
		return delegate.value();
	}
}
