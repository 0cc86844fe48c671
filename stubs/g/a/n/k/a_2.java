// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.n.k;

/** A single value. */
public interface a_2<T>
{
	T value();
}
