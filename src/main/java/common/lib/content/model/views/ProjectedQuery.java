/*
 * Runs the query each time iterator() is called and reads every row into a list before returning,
 * so the cursor is already closed while the caller iterates. Each row's values are read as text by
 * column name, and its URI is the view's URI with the _id value appended.
 */
package common.lib.content.model.views;

import android.content.ContentUris;
import android.database.Cursor;

import common.lib.content.model.ContentRow;
import common.lib.content.model.keyed.StringKeyedSource;
import common.lib.content.model.projections.ProjectionColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;


/**
 * The rows of a keyed source with the given columns (which include "_id"), read when iterated.
 */
public final class ProjectedQuery<T> implements Iterable<ContentRow<T>>
{
	private final StringKeyedSource<T> source;
	private final ProjectionColumns<T> projection;


	public ProjectedQuery(StringKeyedSource<T> source, ProjectionColumns<T> projection)
	{
		this.source = source;
		this.projection = projection;
	}


	@SneakyThrows
	@Override
	public Iterator<ContentRow<T>> iterator()
	{
		List<ContentRow<T>> rows = new ArrayList<>();
		// The try block closes the cursor even when a read throws; @SneakyThrows lets a
		// RemoteException pass without a throws clause.
		try (Cursor c = source.query(projection.columns))
		{
			while (c.moveToNext())
			{
				Map<String, String> values = new HashMap<>();
				for (String column : projection.columns)
				{
					// getColumnIndexOrThrow throws if a projected column is missing from the
					// cursor.
					values.put(column, c.getString(c.getColumnIndexOrThrow(column)));
				}
				// Long.parseLong throws when _id was not projected or holds null.
				rows.add(new ContentRow<>(ContentUris.withAppendedId(source.view.uri, Long.parseLong(values.get("_id"))), values));
			}
		}
		return rows.iterator();
	}
}
