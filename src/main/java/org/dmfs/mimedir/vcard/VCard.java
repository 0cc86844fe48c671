/*
 * vCard component with a lenient parse entry point and helpers for structured and list values:
 * split resolves backslash escapes itself, join escapes each part through Property.setText.
 */
package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.Property;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


/**
 * A vCard (3.0) on the MIME-directory model; {@link #toString()} gives its text (CRLF, folded).
 */
public class VCard extends Component
{
	public VCard()
	{
		super("VCARD");
	}


	/**
	 * Reads the first vCard of a text, tolerating lone line ends, odd names, bad lines and a missing END.
	 */
	public static VCard parse(String text) throws IOException
	{
		MimeDirParser parser = new MimeDirParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8",
			MimeDirParser.LENIENT_LINE_ENDS | MimeDirParser.LENIENT_NAMES | MimeDirParser.SKIP_BAD_LINES | MimeDirParser.STRIP_BOM);
		// The factory makes a VCard only for a VCARD block; any other first component comes back
		// as a plain Component and is rejected below.
		Component c = parser.readComponent(name -> "VCARD".equals(name) ? new VCard() : new Component(name), MimeDirParser.SKIP_BAD_LINES
			| MimeDirParser.CLOSE_OPEN_COMPONENTS);
		if (!(c instanceof VCard))
		{
			throw new IOException("not a vCard");
		}
		return (VCard) c;
	}


	public Property add(String name, String text)
	{
		return addProperty(new Property(name, null).setText(text));
	}


	/**
	 * The parts of a structured (';') or list (',') value, with the TEXT escapes resolved.
	 */
	public static List<String> split(String value, char separator)
	{
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			// A backslash takes the next character literally, except n or N which become a line
			// break, so "a\;b;c" splits into "a;b" and "c"; a backslash at the very end stays as
			// it is.
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				part.append(c == 'n' || c == 'N' ? '\n' : c);
			}
			else if (c == separator)
			{
				parts.add(part.toString());
				part.setLength(0);
			}
			else
			{
				part.append(c);
			}
		}
		// The last part is always added, so an empty value gives one empty part and "a;" gives "a"
		// and "".
		parts.add(part.toString());
		return parts;
	}


	/**
	 * A structured or list value of the given parts (null for an empty part), each escaped as TEXT.
	 */
	public static String join(char separator, List<String> parts)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.size(); ++i)
		{
			// A null part leaves an empty slot between two separators; the first part gets no
			// separator before it.
			b.append(i > 0 ? String.valueOf(separator) : "").append(parts.get(i) == null ? "" : new Property("X", null).setText(parts.get(i)).value);
		}
		return b.toString();
	}
}
