package app.calendar.sync;

import android.database.Cursor;


/**
 * Receives event rows: handleEventSyncRow those of the sync projection (ids, sync ids, deleted, dirty, ETag), handleEvent those
 * of the full event projection.
 */
public interface EventRowHandler
{
	void handleEventSyncRow(Cursor c);

	void handleEvent(Cursor c);
}
