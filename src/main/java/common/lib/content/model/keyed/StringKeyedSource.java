/*
 * Queries a view with the key column's name passed as the sort order, so rows come back ordered by
 * that column.
 */
package common.lib.content.model.keyed;

import android.database.Cursor;
import android.os.RemoteException;

import common.lib.content.model.EntitySource;


/**
 * The rows of a view in the order of a text key column.
 */
public final class StringKeyedSource<T>
{
	private final String key;
	public final EntitySource.View<T> view;


	public StringKeyedSource(String key, EntitySource.View<T> view)
	{
		this.key = key;
		this.view = view;
	}


	public Cursor query(String[] projection) throws RemoteException
	{
		// The key is used as sortOrder, not as a selection, so it filters nothing.
		return view.query(projection, key);
	}
}
