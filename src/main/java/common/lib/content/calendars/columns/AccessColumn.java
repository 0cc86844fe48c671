/*
 * Writes a fixed access level into the calendar_access_level key of the row being built.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's access level: 200 read, 700 owner.
 */
public final class AccessColumn implements Column
{
	private final int value;


	public AccessColumn(int value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("calendar_access_level", value);
	}
}
