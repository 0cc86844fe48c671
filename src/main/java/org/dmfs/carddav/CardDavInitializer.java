/*
 * Walks every row of the address-book store: books whose owning account still exists record their
 * address-book account name, the others are removed through a provider for that owner. Afterwards
 * every account of the address-book type whose name no kept book recorded is removed. The order
 * matters, because the set of names must be complete before any account is removed.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import davsync.core.contacts.AddressBookProvider;
import davsync.core.contacts.AddressBookStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;


/**
 * Tidies the address books when the contacts sync starts: those of removed accounts go with their address-book accounts and
 * contacts, and so do address-book accounts that no address book refers to.
 */
public final class CardDavInitializer
{
	private CardDavInitializer()
	{
	}


	public static void initialize(Context context)
	{
		AccountManager accountManager = AccountManager.get(context);
		Set<String> books = new HashSet<String>();
		try (Cursor c = context.getContentResolver().query(AddressBookStore.CONTENT_URI, new String[] { "_id", "account_name", "account_type",
			"book_account_name" }, null, null, null))
		{
			while (c.moveToNext())
			{
				Account owner = new Account(c.getString(1), c.getString(2));
				// The owner counts as present only if AccountManager lists an equal account, same
				// name and type, of its type.
				if (Arrays.asList(accountManager.getAccountsByType(owner.type)).contains(owner))
				{
					books.add(c.getString(3));
				}
				else
				{
					AddressBookProvider provider = new AddressBookProvider(context, owner);
					provider.removeAddressBook(c.getLong(0));
					// Each removal is committed at once, through its own provider for that owner.
					provider.commit();
				}
			}
		}
		for (Account book : accountManager.getAccountsByType(AddressBookProvider.ACCOUNT_TYPE))
		{
			if (!books.contains(book.name))
			{
				// removeAccountExplicitly removes the account without asking the user.
				accountManager.removeAccountExplicitly(book);
			}
		}
	}
}
