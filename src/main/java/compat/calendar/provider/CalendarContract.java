/*
 * Gathers the content URIs and column names of the calendar provider in one place, so queries
 * build their URIs from one base and read columns through constants. Calendars and Events
 * implement the column interfaces, so the shared names are also reachable as their own constants.
 */
package compat.calendar.provider;

import android.net.Uri;


/**
 * URIs and column names of the calendar provider (content://com.android.calendar). EventColumns._SYNC_ID is the resource sync
 * id, kept on every row of one server resource (master and exceptions); the literal "_sync_id" is the provider's own sync id of
 * the master row, which exceptions name as original_sync_id.
 */
public final class CalendarContract
{
	private static final Uri BASE = Uri.parse("content://com.android.calendar");


	/**
	 * Private and empty, so the class only holds constants and is never instantiated.
	 */
	private CalendarContract()
	{
	}


	public interface CalendarColumns
	{
		String ACCOUNT_NAME = "account_name";
		String ACCOUNT_TYPE = "account_type";
		String DIRTY = "dirty";
		String COLOR = "calendar_color";
		String CALENDAR_SYNC_ID = "cal_sync1";
		String VISIBLE = "visible";
		String CALENDAR_ACCESS_LEVEL = "calendar_access_level";
	}

	public interface EventColumns
	{
		String _SYNC_ID = "sync_data3";
		String SYNC_DATA1 = "sync_data1";
		String STATUS = "eventStatus";
	}

	public static final class Calendars implements CalendarColumns
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "calendars");
		public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
	}

	public static final class Events implements EventColumns
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "events");
		public static final String ORIGINAL_SYNC_ID = "original_sync_id";
		public static final String ORIGINAL_ID = "original_id";
	}

	public static final class Reminders
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "reminders");
	}

	public static final class Attendees
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "attendees");
	}

	public static final class ExtendedProperties
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "extendedproperties");
	}

	public static final class Instances
	{
		/**
		 * withAppendedPath takes an already encoded path, so the slash stays a separator and the
		 * URI ends in the two segments instances and when.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "instances/when");
	}
}
