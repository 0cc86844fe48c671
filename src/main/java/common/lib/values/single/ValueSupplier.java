package common.lib.values.single;

/**
 * A value computed when asked for.
 */
@FunctionalInterface
public interface ValueSupplier<T> extends g.a.n.k.a_2<T>
{
}
