/*
 * Carries the account whose rows ScopedRowSet asks its view for.
 */
package shared.libs.android.rowsets;

import android.accounts.Account;


/**
 * Restricts a view to the rows of one account.
 */
public final class AccountScope
{
	final Account account;


	public AccountScope(Account account)
	{
		this.account = account;
	}
}
