/*
 * Supplies a table URI: this base class returns the calendars table, and subclasses override
 * tableUri to point elsewhere.
 */
package common.lib.content.calendars.tables;

import android.net.Uri;

import compat.calendar.provider.CalendarContract;


/**
 * The calendar provider's table of the collections that hold events: the calendars.
 */
public class EventEntityFactory
{
	public Uri tableUri()
	{
		return CalendarContract.Calendars.CONTENT_URI;
	}
}
