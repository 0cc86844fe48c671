// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.B;

import java.util.Objects;

/** A qualified XML name: namespace {@link #b} and local name {@link #c}. */
public final class c_2
{
	public final String b;
	public final String c;

	private c_2(String namespace, String localName)
	{
		b = namespace;
		c = localName;
	}

	public static c_2 a(String namespace, String localName)
	{
		if (localName == null || localName.isEmpty())
		{
			throw new IllegalArgumentException("empty local name");
		}
		return new c_2(namespace == null ? "" : namespace, localName);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof c_2 && b.equals(((c_2) o).b) && c.equals(((c_2) o).c);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(b, c);
	}

	@Override
	public String toString()
	{
		return "{" + b + "}" + c;
	}
}
