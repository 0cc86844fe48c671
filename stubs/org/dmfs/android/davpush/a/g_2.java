// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package org.dmfs.android.davpush.a;

/** A push transport a collection offers: its type (the element name) and its settings (the element text). */
public class g_2
{
	private final String type;
	private final String settings;

	public g_2(String type, String settings)
	{
		this.type = type;
		this.settings = settings;
	}

	public String a()
	{
		return type;
	}

	public String b()
	{
		return settings;
	}
}
