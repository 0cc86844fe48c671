package caldav.ical;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;

import java.io.IOException;


/**
 * Builds the iCalendar model from a parser.
 */
public final class ICalReader
{
	private ICalReader()
	{
	}


	/**
	 * Reads the next VCALENDAR of the parser's text; null when the text holds no more. The flags are the structure tolerances of
	 * {@link org.dmfs.mimedir.MimeDirParser#readComponent} (93 adds closing of unterminated components).
	 */
	public static Object read(ICalParser parser, int flags) throws IOException
	{
		Component c = parser.readComponent(name -> name.equals("VCALENDAR") ? new VCalendar() : name.equals("VEVENT") ? new VEvent()
			: name.equals("VTODO") ? new VTodo() : new ComponentBase(name), flags);
		// Null passes through, meaning the text held no more components; any other top-level name,
		// such as VEVENT, throws IOException.
		if (c != null && !(c instanceof VCalendar))
		{
			throw new IOException("not a VCALENDAR: " + c.name);
		}
		return c;
	}
}
