/*
 * Thin wrapper over a provider cursor of address-book rows. The cursor starts before the first
 * row, so the caller must call next() before the first getter and close() when done.
 */
package davsync.core.contacts;

import android.accounts.Account;
import android.database.Cursor;

import java.util.NoSuchElementException;


/**
 * Walks the address books of an account: {@link #next()} moves to the next one, the getters read the current one.
 */
public final class AddressBookCursor
{
	private final Cursor cursor;


	AddressBookCursor(Cursor cursor)
	{
		this.cursor = cursor;
	}


	public boolean hasNext()
	{
		// The position starts at -1, so with 2 rows hasNext is true at -1 and 0 and false at 1.
		return cursor.getPosition() + 1 < cursor.getCount();
	}


	public void next()
	{
		if (!cursor.moveToNext())
		{
			throw new NoSuchElementException();
		}
	}


	private String get(String column)
	{
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}


	public long getId()
	{
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}


	public String getUrl()
	{
		return get("url");
	}


	public String getSyncToken()
	{
		return get("sync_token");
	}


	public boolean isSyncEnabled()
	{
		// Anything but the string "0", null included, counts as enabled.
		return !"0".equals(get("sync_enabled"));
	}


	/**
	 * The address-book account that holds the contacts of this address book.
	 */
	public Account getAccount()
	{
		return new Account(get("book_account_name"), get("book_account_type"));
	}


	public void close()
	{
		cursor.close();
	}
}
