// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.d;

/** A property parsed from a multistatus response. */
public abstract class k
{
}
