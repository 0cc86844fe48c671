/*
 * Serialises a calendar to UTF-8 iCalendar bytes once, when the entity is built, and sends them as
 * a text/calendar body with a charset parameter. Later changes to the calendar object do not reach
 * the body.
 */
package caldav.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.dmfs.mimedir.icalendar.VCalendar;

/**
 * A request body holding a calendar as iCalendar text.
 */
public class CalendarEntity extends ByteArrayEntity {

	public CalendarEntity(VCalendar calendar) {
		super(calendar.toString().getBytes(StandardCharsets.UTF_8), ContentType.create("text/calendar", StandardCharsets.UTF_8));
	}

	@Override
	public void writeTo(OutputStream out) {
		try {
			super.writeTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
