/*
 * Writes the given text into _sync_id exactly as it is, with no conversion here.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's URL (_sync_id), with the scheme caldav(s) or webcal(s) in place of http(s).
 */
public final class UrlColumn implements Column
{
	private final String value;


	public UrlColumn(String value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("_sync_id", value);
	}
}
