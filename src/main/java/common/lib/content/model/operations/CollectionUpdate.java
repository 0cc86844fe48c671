/*
 * Builds an update operation on one row's URI with the values that the ValueList puts, and adds no
 * selection.
 */
package common.lib.content.model.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import common.lib.content.model.ContentRow;
import common.lib.content.model.rowdata.ValueList;


/**
 * Writes values into a row.
 */
public final class CollectionUpdate<T> implements Operation
{
	private final ContentRow<T> row;
	private final ValueList<T> data;


	public CollectionUpdate(ContentRow<T> row, ValueList<T> data)
	{
		this.row = row;
		this.data = data;
	}


	@Override
	public ContentProviderOperation operation()
	{
		// The values are gathered each time operation() is called, not when the object is made.
		ContentValues values = new ContentValues();
		data.put(values);
		return ContentProviderOperation.newUpdate(row.uri()).withValues(values).build();
	}
}
