/*
 * Puts the given colour int into the calendar_color key of a row's values.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's colour (ARGB).
 */
public final class ColorColumn implements Column
{
	private final int value;


	public ColorColumn(int value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("calendar_color", value);
	}
}
