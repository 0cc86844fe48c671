/*
 * Overrides tableUri to return the events table in place of its superclass's calendars table.
 */
package common.lib.content.calendars.tables;

import android.net.Uri;

import compat.calendar.provider.CalendarContract;


/**
 * The calendar provider's events table.
 */
public final class EventsTableFactory extends EventEntityFactory
{
	@Override
	public Uri tableUri()
	{
		return CalendarContract.Events.CONTENT_URI;
	}
}
