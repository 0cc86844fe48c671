/*
 * Parses iCalendar text through ICalParser and ICalReader and checks unfolding, unescaping and
 * quoted multi-value parameters. It then serializes the result and parses it again to show the
 * output is stable. The read helper encodes a string as UTF-8 and takes separate parser and reader
 * flag sets. The tolerance test shows that malformed input is rejected unless one particular
 * combination of both flag sets is given.
 */
package caldav.ical;

import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


public class ICalReaderTest
{
	private static VCalendar read(String text, int parserFlags, int readerFlags) throws IOException
	{
		return (VCalendar) ICalReader.read(new ICalParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", parserFlags), readerFlags);
	}


	@Test
	public void testFoldingEscapingParametersRoundTrip() throws IOException
	{
		// Covers a lowercase begin, escaped comma, semicolon, backslash and newline, and two
		// continuation lines. Unfolding the double-space line keeps one space as content, and the
		// tab line joins directly, giving "e fg". The 120 multibyte characters of DESCRIPTION
		// force folding on output.
		String text = "begin:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:a\\, b\\; c\\\\d\\ne\r\n  f\r\n\tg\r\n"
			+ "ATTENDEE;Cn=\"Doe, J: x\";MEMBER=\"mailto:a@b\",\"mailto:c@d\";PARTSTAT=ACCEPTED:mailto:j@x\r\n"
			+ "DESCRIPTION:" + "äöü€".repeat(30) + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		VCalendar cal = read(text, 0, 0);
		VEvent event = (VEvent) cal.getComponents(VEvent.class).iterator().next();
		assertEquals("a, b; c\\d\ne fg", event.getText("SUMMARY"));
		Property attendee = event.getProperty("ATTENDEE");
		assertEquals("Doe, J: x", attendee.getParam("CN"));
		assertEquals(2, attendee.params.get("MEMBER").size());
		assertEquals("mailto:c@d", attendee.params.get("MEMBER").get(1));
		assertEquals("mailto:j@x", attendee.value);

		String out = cal.toString();
		for (String line : out.split("\r\n"))
		{
			// Every output line must fit in 75 octets counted as UTF-8 bytes. The exact
			// DESCRIPTION match below shows the folding split no character.
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		VCalendar again = read(out, 0, 0);
		VEvent event2 = (VEvent) again.getComponents(VEvent.class).iterator().next();
		assertEquals(attendee.toString(), event2.getProperty("ATTENDEE").toString());
		assertEquals(event.getText("SUMMARY"), event2.getText("SUMMARY"));
		assertEquals("äöü€".repeat(30), event2.getText("DESCRIPTION"));
		// A second serialization must match the first exactly.
		assertEquals(out, again.toString());
	}


	@Test
	public void testTolerancesAreOptIn() throws IOException
	{
		String sloppy = "\uFEFFBEGIN:VCALENDAR\nBEGIN:VEVENT\nX_BAD:1\ngarbage\nUID:1\nEND:VCALENDAR\n";
		// The input has a byte order mark, bare LF line ends, an underscore in a property name, a
		// line without a colon and an unclosed VEVENT. Every parser flag set short of 29 must
		// reject it.
		for (int flags : new int[] { 0, 1, 1 | 16, 1 | 16 | 4 })
		{
			try
			{
				read(sloppy, flags, 0);
				fail("flags " + flags);
			}
			catch (IOException expected)
			{
			}
		}
		try
		{
			// Parser flags 29 alone are not enough: reader flags 29 still reject the missing
			// END:VEVENT, while reader flags 93 accept it.
			read(sloppy, 29, 29);
			fail("unclosed VEVENT accepted");
		}
		catch (IOException expected)
		{
		}
		VCalendar cal = read(sloppy, 29, 93);
		VEvent event = (VEvent) cal.getComponents(VEvent.class).iterator().next();
		assertEquals("1", event.getValue("UID"));
		assertEquals("1", event.getValue("X_BAD"));
		// Under the tolerant flags, empty input yields null rather than an exception.
		assertNull(read("", 29, 93));
	}
}
