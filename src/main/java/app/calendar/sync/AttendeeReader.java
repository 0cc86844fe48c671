/*
 * A callback that receives one cursor per attendee row of an event.
 */
package app.calendar.sync;

import android.database.Cursor;


/**
 * Receives the attendee rows of an event.
 */
public interface AttendeeReader
{
	void readAttendee(Cursor c);
}
