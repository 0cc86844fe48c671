/*
 * Builds a delete operation on the row's own URI with no selection, so the URI alone names the
 * target.
 */
package common.lib.content.model.operations;

import android.content.ContentProviderOperation;

import common.lib.content.model.ContentRow;


/**
 * Deletes a row.
 */
public final class CollectionDelete<T> implements Operation
{
	private final ContentRow<T> row;


	public CollectionDelete(ContentRow<T> row)
	{
		this.row = row;
	}


	@Override
	public ContentProviderOperation operation()
	{
		// The URI is read from the row each time the operation is built.
		return ContentProviderOperation.newDelete(row.uri()).build();
	}
}
