/*
 * Passes an iCalendar stream, its charset name and its line-tolerance flags unchanged to the
 * MIME-directory parser, with no behavior of its own.
 */
package caldav.ical;

import org.dmfs.mimedir.MimeDirParser;

import java.io.IOException;
import java.io.InputStream;


/**
 * The MIME-directory line reader for iCalendar text; flags are the line tolerances of {@link MimeDirParser} (29: lone LF/CR
 * line ends, lenient names, bad lines skipped, byte order mark dropped).
 */
public class ICalParser extends MimeDirParser
{
	public ICalParser(InputStream content, String charset, int flags) throws IOException
	{
		super(content, charset, flags);
	}
}
