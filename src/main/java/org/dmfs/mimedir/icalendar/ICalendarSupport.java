/*
 * Holds the PRODID that VCalendar.create stamps on new calendars: a fixed default until init
 * replaces it with one built from the app's package name.
 */
package org.dmfs.mimedir.icalendar;

import android.content.Context;


/**
 * One-time set-up of the iCalendar model for the app: the PRODID that new calendar objects carry names the app.
 */
public final class ICalendarSupport
{
	static String prodId = "-//dmfs.org//DAV sync//EN";


	private ICalendarSupport()
	{
	}


	public static void init(Context context)
	{
		prodId = "-//dmfs.org//" + context.getPackageName() + "//EN";
	}
}
