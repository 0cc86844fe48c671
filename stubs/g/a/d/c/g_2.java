// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.c;

/** The response to an OPTIONS request (DAV compliance classes, allowed methods). */
public interface g_2
{
}
