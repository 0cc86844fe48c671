/*
 * Turns the calendar-wide X-WR-CALNAME, X-APPLE-CALENDAR-COLOR and X-WR-TIMEZONE values of an
 * iCalendar object into one queued update of an existing calendar row. The row is addressed
 * through a sync-adapter URI built once in the constructor.
 */
package app.calendar.sync;

import android.content.ContentProviderOperation;
import android.graphics.Color;
import android.net.Uri;

import app.calendar.batch.CalendarBatch;
import app.calendar.data.events.EventHelper;
import compat.calendar.provider.CalendarContract;
import org.dmfs.mimedir.icalendar.VCalendar;


/**
 * Writes the calendar-level properties of a calendar object (such as a subscribed feed) into the local calendar row.
 */
public class CalendarWriter
{
	private final long oldCalendarId;
	private final CalendarBatch batch;
	private final Uri calendars;


	public CalendarWriter(String accountName, String accountType, long oldCalendarId, CalendarBatch batch)
	{
		this.oldCalendarId = oldCalendarId;
		this.batch = batch;
		calendars = EventHelper.asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName, accountType);
	}


	/**
	 * Queues an update of the calendar from X-WR-CALNAME (name), X-APPLE-CALENDAR-COLOR ("#RRGGBB") and X-WR-TIMEZONE; returns
	 * false, queueing nothing, if the object has none of them.
	 */
	public boolean write(VCalendar calendar)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(Uri.withAppendedPath(calendars, Long.toString(oldCalendarId)));
		String name = calendar.getText("X-WR-CALNAME");
		String color = calendar.getValue("X-APPLE-CALENDAR-COLOR");
		String timezone = calendar.getValue("X-WR-TIMEZONE");
		if (name != null)
		{
			b.withValue("name", name).withValue(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		}
		// Only #RRGGBB or #RRGGBBAA is accepted; anything else is dropped as if it were absent.
		// parseColor gets just the first seven characters, so #FF8800CC is stored as the color
		// #FF8800.
		if (color != null && !color.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
		{
			color = null;
		}
		if (color != null)
		{
			b.withValue(CalendarContract.CalendarColumns.COLOR, Color.parseColor(color.substring(0, 7)));
		}
		if (timezone != null)
		{
			b.withValue("calendar_timezone", timezone);
		}
		// This check runs after an invalid color was cleared, so an object whose only value is an
		// unusable color queues nothing.
		if (name == null && color == null && timezone == null)
		{
			return false;
		}
		batch.add(b.build());
		return true;
	}
}
