/*
 * Writes one name into two keys, name and calendar_displayName, so both get the same text.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's name, also shown as its display name.
 */
public final class NameColumn implements Column
{
	private final String value;


	public NameColumn(String value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("name", value);
		values.put("calendar_displayName", value);
	}
}
