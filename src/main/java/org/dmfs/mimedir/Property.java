/*
 * Parses an unfolded content line into an upper-cased name, an ordered map of upper-cased
 * parameter names to value lists, and the raw value, and writes it back with toString. getText and
 * setText convert between the raw value and plain text by the TEXT escapes; parse never unescapes
 * the value.
 */
package org.dmfs.mimedir;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


/**
 * One content line of a MIME directory (RFC 2425, iCalendar, vCard): a name, multi-valued parameters and the raw value as it is
 * written in the text. TEXT values are read and written with {@link #getText()} and {@link #setText(String)}.
 */
public class Property
{
	public final String name;
	public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	public String value;


	public Property(String name, String value)
	{
		this.name = name.toUpperCase(Locale.ROOT);
		this.value = value;
	}


	/**
	 * Parses an unfolded content line {@code name *(";" param) ":" value}. Quoted parameter values may hold ";", ":" and ",".
	 * Returns null if the line has no name or no ':'.
	 */
	public static Property parse(String line)
	{
		int i = 0, len = line.length();
		while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':')
		{
			++i;
		}
		// i == 0 means the line starts with ';' or ':', and i == len that it holds neither; both
		// yield null.
		if (i == 0 || i == len)
		{
			return null;
		}
		Property p = new Property(line.substring(0, i), null);
		// Each pass reads one parameter: the name up to '=', then its values, ending on the ';' or
		// ':' that follows.
		while (line.charAt(i) == ';')
		{
			int eq = line.indexOf('=', i);
			if (eq < 0)
			{
				return null;
			}
			// a repeated parameter (TYPE=HOME;TYPE=VOICE) adds its values
			List<String> values = p.params.computeIfAbsent(line.substring(i + 1, eq).toUpperCase(Locale.ROOT), k -> new ArrayList<String>());
			i = eq;
			// A ',' after a value starts another value of the same parameter; e.g. TYPE=HOME,"a,b"
			// adds HOME and a,b.
			do
			{
				StringBuilder v = new StringBuilder();
				boolean quoted = false;
				// Double quotes toggle quoting and are dropped; inside quotes ',', ';' and ':' are
				// kept as text.
				while (++i < len)
				{
					char c = line.charAt(i);
					if (c == '"')
					{
						quoted = !quoted;
					}
					else if (!quoted && (c == ',' || c == ';' || c == ':'))
					{
						break;
					}
					else
					{
						v.append(c);
					}
				}
				// Running off the end means the ':' before the value is missing, so the line is
				// rejected.
				if (i == len)
				{
					return null;
				}
				values.add(v.toString());
			} while (line.charAt(i) == ',');
		}
		// The value is everything after that ':', unparsed, so colons in it are kept.
		p.value = line.substring(i + 1);
		return p;
	}


	public String getParam(String name)
	{
		List<String> values = params.get(name);
		// A missing or empty parameter gives null; otherwise only the first value is returned.
		return values == null || values.isEmpty() ? null : values.get(0);
	}


	public Property setParam(String name, String... values)
	{
		List<String> list = new ArrayList<String>();
		for (String v : values)
		{
			list.add(v);
		}
		// Replaces all earlier values of the parameter; the name is stored as given, not
		// upper-cased.
		params.put(name, list);
		return this;
	}


	/**
	 * The value with the TEXT escapes (\\ \; \, \n) resolved.
	 */
	public String getText()
	{
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			// A backslash takes the next character literally, except n or N, which becomes a
			// newline; a lone backslash at the end is kept.
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				b.append(c == 'n' || c == 'N' ? '\n' : c);
			}
			else
			{
				b.append(c);
			}
		}
		return b.toString();
	}


	public Property setText(String text)
	{
		// Backslashes are escaped first, so the escapes added afterwards aren't doubled; CRLF is
		// replaced before LF so it becomes a single backslash-n.
		value = text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
		return this;
	}


	/**
	 * The unfolded content line; parameter values holding ';', ':' or ',' are quoted.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(name);
		for (Map.Entry<String, List<String>> param : params.entrySet())
		{
			b.append(';').append(param.getKey()).append('=');
			String sep = "";
			for (String v : param.getValue())
			{
				// Quotes go only around values holding ';', ':' or ',', the characters parse would
				// otherwise split on.
				boolean quote = v.indexOf(';') >= 0 || v.indexOf(':') >= 0 || v.indexOf(',') >= 0;
				b.append(sep).append(quote ? "\"" + v + "\"" : v);
				sep = ",";
			}
		}
		return b.append(':').append(value).toString();
	}
}
