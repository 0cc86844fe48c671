// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.h.c;

import java.util.function.Function;

/** The value of another optional, mapped by a function. */
public final class b_2<F, T> implements g.a.n.h.a_2<T>
{
	private final Function<? super F, ? extends T> function;
	private final g.a.n.h.a_2<F> source;

	public b_2(Function<? super F, ? extends T> function, g.a.n.h.a_2<F> source)
	{
		this.function = function;
		this.source = source;
	}

	@Override
	public boolean isPresent()
	{
		return source.isPresent();
	}

	@Override
	public T value()
	{
		return function.apply(source.value());
	}
}
