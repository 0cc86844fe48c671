/*
 * Sets sync_events to 1 on the row being written; the class holds no state of its own.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's events are synced. (sync_events=1)
 */
public final class SyncEventsColumn implements Column
{
	@Override
	public void put(ContentValues values)
	{
		values.put("sync_events", 1);
	}
}
