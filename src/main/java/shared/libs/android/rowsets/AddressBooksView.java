/*
 * Queries the address-book store for the rows of one account, with the projection fixed at
 * construction.
 */
package shared.libs.android.rowsets;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import davsync.core.contacts.AddressBookStore;
import shared.libs.android.rows.projections.ColumnProjection;


/**
 * The app's address books ({@link AddressBookStore}), each row belonging to its address-book account; its columns
 * account_name/account_type name the account that owns the address book.
 */
public class AddressBooksView
{
	private final ContentResolver resolver;
	private final ColumnProjection projection;


	public AddressBooksView(Context context, ColumnProjection projection)
	{
		this.resolver = context.getContentResolver();
		this.projection = projection;
	}


	Cursor rows(Account account)
	{
		// Rows are matched on book_account_name and book_account_type, both taken from the
		// account, in the store's default order.
		Cursor cursor = resolver.query(AddressBookStore.CONTENT_URI, projection.columns, "book_account_name=? AND book_account_type=?",
			new String[] { account.name, account.type }, null);
		// ContentResolver.query returns null when the provider cannot be reached, so that is
		// turned into an exception instead of a later NullPointerException.
		if (cursor == null)
		{
			throw new IllegalStateException("no address-book store");
		}
		return cursor;
	}
}
