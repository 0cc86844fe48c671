/*
 * Lets several Columns fill one ContentValues in array order, so when two of them write the same
 * column, the later one wins.
 */
package common.lib.content.model.rowdata;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The values of a row to write, made of columns.
 */
public final class ValueList<T> implements Column
{
	private final Column[] columns;


	public ValueList(Column... columns)
	{
		this.columns = columns;
	}


	@Override
	public void put(ContentValues values)
	{
		for (Column column : columns)
		{
			column.put(values);
		}
	}
}
