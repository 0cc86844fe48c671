// Stand-in for the obfuscated functional library (optionals, iterables, values) that the resource classes use (not available here).
package g.a.t;

/** An optional. */
public interface e_2<T> extends g.a.n.h.a_2<T>
{
}
