/*
 * Declares a callback that takes a cursor over an event's reminder rows.
 */
package app.calendar.sync;

import android.database.Cursor;


/**
 * Receives the reminder rows of an event.
 */
public interface ReminderReader
{
	void readReminder(Cursor c);
}
