/*
 * Builds one update operation against the table's sync-adapter URI, with values taken from a
 * Column and a where clause taken from a Predicate.
 */
package common.lib.content.model.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import common.lib.content.model.Column;
import common.lib.content.model.EntitySource;
import common.lib.content.model.Predicate;

import java.util.ArrayList;
import java.util.List;


/**
 * Writes the given values into every row of a table that meets the selection.
 */
public final class BulkUpdate<T> implements Operation
{
	private final EntitySource<T> table;
	private final Column data;
	private final Predicate selection;


	public BulkUpdate(EntitySource<T> table, Column data, Predicate selection)
	{
		this.table = table;
		this.data = data;
		this.selection = selection;
	}


	@Override
	public ContentProviderOperation operation()
	{
		ContentValues values = new ContentValues();
		data.put(values);
		// The predicate appends its arguments while it builds the clause, so args must be read
		// only after selection() returns; their order matches the order of the '?' in the clause.
		List<String> args = new ArrayList<>();
		String where = selection.selection(args);
		return ContentProviderOperation.newUpdate(table.uri()).withValues(values).withSelection(where, args.toArray(new String[0])).build();
	}
}
