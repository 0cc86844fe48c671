/*
 * Puts one text value under one column name; a later put on the same column replaces it.
 */
package common.lib.content.model.rowdata;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * One column with a text value.
 */
public final class KeyValue<T> implements Column
{
	private final String column;
	private final String value;


	public KeyValue(String column, String value)
	{
		this.column = column;
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put(column, value);
	}
}
