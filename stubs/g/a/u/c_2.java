// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u;

/** A URI path. */
public interface c_2
{
	/** The encoded path text. */
	String a();
}
