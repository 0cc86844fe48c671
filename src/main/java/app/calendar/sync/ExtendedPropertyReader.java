/*
 * Declares a callback that takes a cursor over an event's extended property rows.
 */
package app.calendar.sync;

import android.database.Cursor;


/**
 * Receives the extended property rows (name, value) of an event.
 */
public interface ExtendedPropertyReader
{
	void readExtendedProperty(Cursor c);
}
