// Stand-in for the obfuscated logging library; it passes on to the app's Logger.
package g.a.o;

import app.core.logging.Logger;

/** Static logging: a error, b warn, c info, d debug. */
public final class f_2 extends Logger
{
	public static void a(String tag, String msg)
	{
		error(tag, msg);
	}

	public static void b(String tag, String msg)
	{
		warn(tag, msg);
	}

	public static void c(String tag, String msg)
	{
		info(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		debug(tag, msg);
	}
}
