/*
 * Models one BEGIN/END block as public, mutable lists of properties and child components, and
 * serialises itself recursively: the BEGIN line, its own properties, then each child block, then
 * the END line, every line folded by fold. Name lookups compare exactly, so callers must pass
 * upper-case names, as Property and this class store them.
 */
package org.dmfs.mimedir;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;


/**
 * A BEGIN/END block of a MIME directory: its name, its properties in text order and its nested components.
 */
public class Component
{
	public final String name;
	public final List<Property> properties = new ArrayList<Property>();
	public final List<Component> components = new ArrayList<Component>();


	public Component(String name)
	{
		this.name = name.toUpperCase(Locale.ROOT);
	}


	/**
	 * Returns the first matching property in text order, or null.
	 */
	public Property getProperty(String name)
	{
		for (Property p : properties)
		{
			if (p.name.equals(name))
			{
				return p;
			}
		}
		return null;
	}


	public List<Property> getProperties(String name)
	{
		List<Property> result = new ArrayList<Property>();
		for (Property p : properties)
		{
			if (p.name.equals(name))
			{
				result.add(p);
			}
		}
		return result;
	}


	public Property addProperty(Property p)
	{
		properties.add(p);
		return p;
	}


	public void removeProperties(String name)
	{
		for (Iterator<Property> i = properties.iterator(); i.hasNext();)
		{
			if (i.next().name.equals(name))
			{
				i.remove();
			}
		}
	}


	public void write(StringBuilder out)
	{
		fold(out, "BEGIN:" + name);
		for (Property p : properties)
		{
			fold(out, p.toString());
		}
		for (Component c : components)
		{
			c.write(out);
		}
		fold(out, "END:" + name);
	}


	/**
	 * Appends a content line folded so that no physical line exceeds 75 octets (UTF-8), each ended by CRLF. Characters are never
	 * split.
	 */
	static void fold(StringBuilder out, String line)
	{
		// octets counts the UTF-8 bytes on the current physical line; after a fold the leading
		// space counts as 1.
		int octets = 0;
		for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i)))
		{
			String ch = new String(Character.toChars(line.codePointAt(i)));
			int n = ch.getBytes(StandardCharsets.UTF_8).length;
			// Example: a line of 80 ASCII characters keeps 75 on the first line, then CRLF, a
			// space and the remaining 5.
			if (octets + n > 75)
			{
				out.append("\r\n ");
				octets = 1;
			}
			out.append(ch);
			octets += n;
		}
		// Every content line, folded or not, ends with CRLF.
		out.append("\r\n");
	}


	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		write(b);
		return b.toString();
	}
}
