/*
 * Each address book is a row in AddressBookStore that links the owning account to a separate
 * address-book account registered with AccountManager, and the contacts of the book live under
 * that book account. Add and remove steps wait in pending as closures and run in queue order only
 * when commit() runs. asSyncAdapter is the shared helper that the other contact classes use to
 * reach the contacts provider as the sync adapter of one account.
 */
package davsync.core.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * The address books of an account, each with its own address-book account (of type {@link #ACCOUNT_TYPE}) that holds its
 * contacts. Adding and removing are queued until {@link #commit()}; URL and sync token are stored at once. Built for an
 * address-book account, it is the local contacts side of one sync: {@link #beginWrite()} marks the book writable, and
 * {@link #finishSync()} makes its contacts read-only or writable to the user accordingly.
 */
public final class AddressBookProvider
{
	public static final String ACCOUNT_TYPE = "org.dmfs.carddav.addressbook";

	/**
	 * Read by ContactSyncer in the same package to reach the contacts provider and to scope its
	 * URIs to this account.
	 */
	final ContentResolver resolver;
	final Account account;
	private final Context context;
	private final List<Runnable> pending = new ArrayList<Runnable>();
	/**
	 * Package-visible, so ContactSyncer stamps new and updated raw contacts read-only or writable
	 * in the same way finishSync does.
	 */
	boolean writable;


	public AddressBookProvider(Context context, Account account)
	{
		this.context = context;
		this.resolver = context.getContentResolver();
		this.account = account;
	}


	/**
	 * The given contacts provider uri for the given account, as its sync adapter.
	 */
	static Uri asSyncAdapter(Uri uri, Account account)
	{
		// CALLER_IS_SYNCADAPTER makes the provider take writes without marking rows dirty, and the
		// account parameters scope the call to that account.
		return uri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE,
			account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	public AddressBookCursor queryAddressBooks()
	{
		// Sorted by _id, so address books come back in the order they were created.
		return new AddressBookCursor(resolver.query(AddressBookStore.CONTENT_URI, null, "account_name=? AND account_type=?", new String[] {
			account.name, account.type }, "_id"));
	}


	/**
	 * Queues a new address book with a new address-book account named after it; a hidden one does not show the contacts that are
	 * in no group.
	 */
	public void addAddressBook(final String url, final String displayName, final boolean hidden, final boolean syncEnabled)
	{
		pending.add(() -> {
			AccountManager accountManager = AccountManager.get(context);
			Set<String> taken = new HashSet<String>();
			for (Account existing : accountManager.getAccountsByType(ACCOUNT_TYPE))
			{
				taken.add(existing.name);
			}
			String name = displayName == null || displayName.isEmpty() ? url : displayName;
			String unique = name;
			// Finds a free account name. If "Work" and "Work (2)" are taken, the loop tries "Work
			// (2)", then "Work (3)", and stops there.
			for (int i = 2; taken.contains(unique); ++i)
			{
				unique = name + " (" + i + ")";
			}
			Account book = new Account(unique, ACCOUNT_TYPE);
			accountManager.addAccountExplicitly(book, null, null);
			ContentValues values = new ContentValues();
			values.put("account_name", account.name);
			values.put("account_type", account.type);
			values.put("book_account_name", book.name);
			values.put("book_account_type", book.type);
			values.put("url", url);
			// The stored display name stays as it was given, null included, even when the account
			// name fell back to the URL.
			values.put("display_name", displayName);
			values.put("sync_enabled", syncEnabled ? 1 : 0);
			resolver.insert(AddressBookStore.CONTENT_URI, values);
			ContentValues settings = new ContentValues();
			settings.put(Settings.ACCOUNT_NAME, book.name);
			settings.put(Settings.ACCOUNT_TYPE, book.type);
			// Ungrouped contacts are visible unless the book is hidden. The setting belongs to the
			// book account, so it is written as that account's sync adapter.
			settings.put(Settings.UNGROUPED_VISIBLE, hidden ? 0 : 1);
			resolver.insert(asSyncAdapter(Settings.CONTENT_URI, book), settings);
		});
	}


	/**
	 * Queues the removal of an address book with its account and contacts.
	 */
	public void removeAddressBook(final long id)
	{
		pending.add(() -> {
			try (Cursor c = resolver.query(AddressBookStore.CONTENT_URI, new String[] { "book_account_name", "book_account_type" }, "_id=?", new String[] { String
				.valueOf(id) }, null))
			{
				// With no matching row, only the final store delete runs, and it removes nothing.
				if (c != null && c.moveToFirst())
				{
					Account book = new Account(c.getString(0), c.getString(1));
					String[] args = { book.name, book.type };
					String where = "account_name=? AND account_type=?";
					// Deleting as the sync adapter of the book account removes the raw contacts,
					// groups and settings outright instead of only flagging them as deleted.
					resolver.delete(asSyncAdapter(RawContacts.CONTENT_URI, book), where, args);
					resolver.delete(asSyncAdapter(Groups.CONTENT_URI, book), where, args);
					resolver.delete(asSyncAdapter(Settings.CONTENT_URI, book), where, args);
					AccountManager.get(context).removeAccountExplicitly(book);
				}
			}
			resolver.delete(AddressBookStore.CONTENT_URI, "_id=?", new String[] { String.valueOf(id) });
		});
	}


	public void commit()
	{
		// Runs the steps in the order they were queued. The queue is cleared only after every step
		// has run, so an exception leaves all steps, finished ones included, queued for the next
		// commit.
		for (Runnable r : pending)
		{
			r.run();
		}
		pending.clear();
	}


	private void set(long id, String column, String value)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Updates by _id; an unknown id changes no row.
		resolver.update(AddressBookStore.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
	}


	public void setAddressBookUrl(long id, String url)
	{
		set(id, "url", url);
	}


	public void setSyncToken(long id, String syncToken)
	{
		set(id, "sync_token", syncToken);
	}


	/**
	 * Local changes of this address book go to the server: its contacts are writable to the user.
	 */
	public void beginWrite()
	{
		writable = true;
	}


	/**
	 * Makes all contacts of this address book read-only to the user, unless {@link #beginWrite()} was called.
	 */
	public void finishSync()
	{
		ContentValues values = new ContentValues();
		values.put(RawContacts.RAW_CONTACT_IS_READ_ONLY, writable ? 0 : 1);
		// Applies to every raw contact of this provider's account, with no selection; without
		// beginWrite the value is 1, which makes them read-only.
		resolver.update(asSyncAdapter(RawContacts.CONTENT_URI, account), values, null, null);
	}
}
