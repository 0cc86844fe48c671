/*
 * Iterates the view's rows for the scope's account, opening a new cursor on every iterator() call;
 * the caller owns that cursor and must close the iterator.
 */
package shared.libs.android.rowsets;

import android.database.Cursor;

import shared.libs.android.rows.ClosableIterator;
import shared.libs.android.rows.RowSnapshot;

import java.util.NoSuchElementException;


/**
 * The rows of a view that belong to the account of a scope.
 */
public final class ScopedRowSet<T extends AddressBooksView> implements Iterable<RowSnapshot>
{
	private final AccountScope scope;
	private final T view;


	public ScopedRowSet(AccountScope scope, T view)
	{
		this.scope = scope;
		this.view = view;
	}


	@Override
	public ClosableIterator<RowSnapshot> iterator()
	{
		final Cursor cursor = view.rows(scope.account);
		return new ClosableIterator<RowSnapshot>()
		{
			@Override
			public boolean hasNext()
			{
				// A fresh cursor stands at -1, so with 3 rows hasNext holds at -1, 0 and 1 and
				// fails at 2; with no rows, -1 < -1 is false at once.
				return cursor.getPosition() < cursor.getCount() - 1;
			}


			@Override
			public RowSnapshot next()
			{
				if (!cursor.moveToNext())
				{
					throw new NoSuchElementException();
				}
				return new RowSnapshot(cursor);
			}


			@Override
			public void close()
			{
				cursor.close();
			}
		};
	}
}
