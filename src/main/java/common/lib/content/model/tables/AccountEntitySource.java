/*
 * Limits a table to one account: writes use the table's sync-adapter URI, and views select only
 * the rows whose account_name and account_type match.
 */
package common.lib.content.model.tables;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.net.Uri;

import common.lib.content.model.EntitySource;


/**
 * The rows of a table that belong to an account.
 */
public final class AccountEntitySource<T> implements EntitySource<T>
{
	private final Account account;
	private final EntityProvider<T> table;


	public AccountEntitySource(Account account, EntityProvider<T> table)
	{
		this.account = account;
		this.table = table;
	}


	@Override
	public Uri uri()
	{
		return table.uri();
	}


	@Override
	public View<T> view(ContentProviderClient client)
	{
		// The two arguments fill the '?' in order: the name first, then the type.
		return new View<>(uri(), client, "account_name=? and account_type=?", account.name, account.type);
	}
}
