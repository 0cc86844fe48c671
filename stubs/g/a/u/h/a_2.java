// Stand-in for the obfuscated URI library that CalDavCalendarResource compares URLs with (not available here).
package g.a.u.h;

import g.a.t.d_2;
import g.a.u.f_2;

import java.util.Locale;

/**
 * A normalised view of a URI: scheme and host in lower case, percent-encodings of unreserved characters decoded and the
 * others in upper case.
 */
public final class a_2 implements f_2
{
	private final f_2 uri;

	public a_2(f_2 uri)
	{
		this.uri = uri;
	}

	@Override
	public g.a.n.h.a_2<String> a()
	{
		return new d_2<>(uri.a().isPresent() ? uri.a().value().toLowerCase(Locale.ENGLISH) : null);
	}

	@Override
	public g.a.n.h.a_2<String> e()
	{
		if (!uri.e().isPresent())
		{
			return new d_2<>(null);
		}
		String authority = uri.e().value();
		int at = authority.lastIndexOf('@') + 1;
		return new d_2<>(authority.substring(0, at) + authority.substring(at).toLowerCase(Locale.ENGLISH));
	}

	@Override
	public g.a.u.c_2 c()
	{
		String path = uri.c().a();
		StringBuilder result = new StringBuilder(path.length());
		for (int i = 0; i < path.length(); ++i)
		{
			char ch = path.charAt(i);
			if (ch == '%' && i + 2 < path.length())
			{
				char decoded = (char) Integer.parseInt(path.substring(i + 1, i + 3), 16);
				if (Character.isLetterOrDigit(decoded) && decoded < 128 || "-._~".indexOf(decoded) >= 0)
				{
					result.append(decoded);
				}
				else
				{
					result.append(path.substring(i, i + 3).toUpperCase(Locale.ENGLISH));
				}
				i += 2;
			}
			else
			{
				result.append(ch);
			}
		}
		return result::toString;
	}
}
