// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.b;

/** The session a resource was loaded in: its property response and the OPTIONS response of the server. */
public class m
{
	private final g.a.d.i.p response;
	private final g.a.d.c.g_2 options;

	public m(g.a.d.i.p response, g.a.d.c.g_2 options)
	{
		this.response = response;
		this.options = options;
	}

	public g.a.d.i.p a()
	{
		return response;
	}

	public g.a.d.c.g_2 b()
	{
		return options;
	}
}
