/*
 * Sets visible to 1 on the row being written; the class carries no value of its own.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's events are shown. (visible=1)
 */
public final class VisibleColumn implements Column
{
	@Override
	public void put(ContentValues values)
	{
		values.put("visible", 1);
	}
}
