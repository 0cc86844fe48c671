/*
 * Builds an insert operation on the table's URI, which is the URI meant for writes as the
 * account's sync adapter.
 */
package common.lib.content.model.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import common.lib.content.model.EntitySource;
import common.lib.content.model.rowdata.ValueList;


/**
 * Inserts a row with the given values into a table.
 */
public final class StaticCollectionInsert<T> implements Operation
{
	private final EntitySource<T> table;
	private final ValueList<T> data;


	public StaticCollectionInsert(EntitySource<T> table, ValueList<T> data)
	{
		this.table = table;
		this.data = data;
	}


	@Override
	public ContentProviderOperation operation()
	{
		ContentValues values = new ContentValues();
		data.put(values);
		// The values are read from data on each call, so a ValueList changed in between gives a
		// different insert.
		return ContentProviderOperation.newInsert(table.uri()).withValues(values).build();
	}
}
