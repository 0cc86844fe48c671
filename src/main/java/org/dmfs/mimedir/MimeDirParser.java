/*
 * Reads characters through a BufferedReader, splits them into physical lines, joins continuation
 * lines into content lines, parses each into a Property and nests BEGIN/END properties into
 * Components. Each layer pulls from the one below: readComponent calls nextProperty, which calls
 * nextLine, which calls physicalLine. nextLine keeps one physical line of lookahead, because it
 * only knows a line is complete once it has read the next one. reset swaps the input and clears
 * the lookahead and the BOM state, so one parser can read several texts.
 */
package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;


/**
 * Reads the content lines of a MIME directory text (RFC 2425 / 5545 / 2426), unfolds them and builds the BEGIN/END components.
 * Names are case-insensitive and kept in upper case.
 * The flags are a bit set of tolerances; without them the text must follow the RFC strictly.
 */
public class MimeDirParser
{
	/** A lone LF or CR also ends a line (strictly only CRLF does). */
	public static final int LENIENT_LINE_ENDS = 1;
	/** Names may hold any character but ';' and ':' (strictly: letters, digits and '-', with an optional "group." prefix). */
	public static final int LENIENT_NAMES = 4;
	/** Lines that are no content line (no name or no ':') are skipped instead of failing. */
	public static final int SKIP_BAD_LINES = 8;
	/** A leading byte order mark is dropped. */
	public static final int STRIP_BOM = 16;
	/** Components left open at the end of the text, or by an END of an outer component, are closed instead of failing. */
	public static final int CLOSE_OPEN_COMPONENTS = 64;

	/** Makes the component for a BEGIN name. */
	public interface ComponentFactory
	{
		Component create(String name);
	}

	private final String charset;
	private final int flags;
	private BufferedReader in;
	/**
	 * The physical line read past the end of the last content line, or null; the next nextLine
	 * uses it first.
	 */
	private String lookahead;
	/**
	 * True until the first physical line is read, so only a BOM at the very start of the text is
	 * stripped.
	 */
	private boolean first;


	public MimeDirParser(InputStream content, String charset, int flags) throws IOException
	{
		this.charset = charset;
		this.flags = flags;
		reset(content);
	}


	public void reset(InputStream content) throws IOException
	{
		in = new BufferedReader(new InputStreamReader(content, charset));
		lookahead = null;
		first = true;
	}


	private String physicalLine() throws IOException
	{
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == '\r' || c == '\n')
			{
				if (c == '\r')
				{
					// A CR is peeked one character ahead: CRLF ends the line; otherwise the peeked
					// character is pushed back to start the next line, and a lone CR counts as a
					// line end only with LENIENT_LINE_ENDS.
					in.mark(1);
					if (in.read() == '\n')
					{
						break;
					}
					in.reset();
				}
				if ((flags & LENIENT_LINE_ENDS) != 0)
				{
					break;
				}
				throw new IOException("line not ended by CRLF: " + b);
			}
			b.append((char) c);
		}
		if (first && b.length() > 0 && b.charAt(0) == '\uFEFF' && (flags & STRIP_BOM) != 0)
		{
			b.deleteCharAt(0);
		}
		first = false;
		// At end of input an empty remainder gives null, but a last line without a line end is
		// still returned.
		return c < 0 && b.length() == 0 ? null : b.toString();
	}


	/**
	 * Returns the next unfolded content line (a line that begins with a space or a tab continues the line before), or null at
	 * the end of the text. Empty lines are skipped.
	 */
	public String nextLine() throws IOException
	{
		String line = lookahead != null ? lookahead : physicalLine();
		// Empty lines are skipped, an empty lookahead included.
		while (line != null && line.isEmpty())
		{
			line = physicalLine();
		}
		if (line == null)
		{
			return null;
		}
		StringBuilder b = new StringBuilder(line);
		// Example: "DESCRIPTION:ab" followed by " cd" yields "DESCRIPTION:abcd", since only the
		// one leading space or tab is removed; the first line that doesn't continue stays in
		// lookahead.
		while ((lookahead = physicalLine()) != null && !lookahead.isEmpty() && (lookahead.charAt(0) == ' ' || lookahead.charAt(0) == '\t'))
		{
			b.append(lookahead, 1, lookahead.length());
		}
		return b.toString();
	}


	public Property nextProperty() throws IOException
	{
		String line;
		while ((line = nextLine()) != null)
		{
			Property p = Property.parse(line);
			// The strict pattern allows upper case only, which holds because Property upper-cases
			// names: "item1.tel" becomes "ITEM1.TEL" and passes. A null from parse fails here too,
			// unless skipped.
			if (p != null && ((flags & LENIENT_NAMES) != 0 || p.name.matches("([A-Z0-9-]+\\.)?[A-Z0-9-]+")))
			{
				return p;
			}
			if ((flags & SKIP_BAD_LINES) == 0)
			{
				throw new IOException("not a valid content line: " + line);
			}
		}
		return null;
	}


	/**
	 * Reads the next top-level component with everything nested in it; null if the text holds no more. The flags given here
	 * govern the structure (SKIP_BAD_LINES for properties outside a component, CLOSE_OPEN_COMPONENTS), those of the constructor
	 * the lines.
	 */
	public Component readComponent(ComponentFactory factory, int flags) throws IOException
	{
		// The flags parameter shadows the field, so the structure tests in this method use the
		// argument.
		Deque<Component> open = new ArrayDeque<Component>();
		Property p;
		while ((p = nextProperty()) != null)
		{
			// BEGIN and END values are compared in upper case, as Component stores its name.
			String value = p.value.toUpperCase(Locale.ROOT);
			if (p.name.equals("BEGIN"))
			{
				// Each new component is attached to the innermost open one before it is pushed, so
				// the tree is built as the text is read.
				Component c = factory.create(value);
				if (!open.isEmpty())
				{
					open.peek().components.add(c);
				}
				open.push(c);
			}
			else if (p.name.equals("END"))
			{
				// With CLOSE_OPEN_COMPONENTS, inner components are dropped from the stack until
				// one of this name is on top; e.g. BEGIN:A, BEGIN:B, END:A pops B, then closes A.
				// Without the flag, or with no open component of this name, END fails.
				while (!open.isEmpty() && !open.peek().name.equals(value) && (flags & CLOSE_OPEN_COMPONENTS) != 0)
				{
					open.pop();
				}
				if (open.isEmpty() || !open.peek().name.equals(value))
				{
					throw new IOException("unexpected END:" + value);
				}
				Component c = open.pop();
				// Returning as soon as the outermost component closes leaves the rest of the text
				// for the next call.
				if (open.isEmpty())
				{
					return c;
				}
			}
			else if (!open.isEmpty())
			{
				open.peek().properties.add(p);
			}
			else if ((flags & SKIP_BAD_LINES) == 0)
			{
				throw new IOException("property outside of a component: " + p.name);
			}
		}
		// At the end of the text open components fail unless CLOSE_OPEN_COMPONENTS is set; then
		// the outermost one, at the bottom of the stack, is returned, or null if nothing was open.
		if (!open.isEmpty() && (flags & CLOSE_OPEN_COMPONENTS) == 0)
		{
			throw new IOException("END:" + open.peek().name + " missing");
		}
		return open.peekLast();
	}
}
