// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u;

import g.a.n.h.a_2;

/** A URI split into scheme, authority and path. */
public interface f_2
{
	a_2<String> a();

	a_2<String> e();

	c_2 c();
}
