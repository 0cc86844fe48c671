/*
 * Keeps the groups of one address-book account in step with a sync. initialize() first takes in
 * the provider's dirty groups. An instance then caches the maps from title to id and from id to
 * title, together with the groups that had members when it was built. During the sync, groupId and
 * title translate CATEGORIES to group rows and back, and commit() afterwards deletes groups whose
 * members are all gone. The enabled flag, read from the account's group_type in AddressBookStore,
 * decides whether memberships are synced at all.
 */
package davsync.core.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;


/**
 * The contact groups of an address-book account. With the group type "categories" (the default) a contact's group memberships
 * are the CATEGORIES of its vCard, and groups live as long as they have members; with "none" groups are not synced.
 */
public final class ContactGroupHelper
{
	private final ContentResolver resolver;
	private final Account account;
	/**
	 * Read by ContactSyncer to decide whether CATEGORIES and group memberships are mapped.
	 */
	final boolean enabled;
	private final Map<String, Long> ids = new HashMap<String, Long>();
	private final Map<Long, String> titles = new HashMap<Long, String>();
	private final Set<Long> used;


	public ContactGroupHelper(Context context, String accountName, String accountType)
	{
		resolver = context.getContentResolver();
		account = new Account(accountName, accountType);
		enabled = enabled(resolver, account);
		// Deleted groups are left out, so a title held only by a deleted group gets a new group in
		// groupId.
		try (Cursor c = resolver.query(AddressBookProvider.asSyncAdapter(Groups.CONTENT_URI, account), new String[] { Groups._ID, Groups.TITLE },
			Groups.DELETED + "=0", null, null))
		{
			while (c.moveToNext())
			{
				// With two groups of the same title, the later row wins in ids, while titles keeps
				// both.
				ids.put(c.getString(1), c.getLong(0));
				titles.put(c.getLong(0), c.getString(1));
			}
		}
		// Snapshot taken before any sync writes; commit compares it with the memberships as they
		// are by then.
		used = used(resolver, account);
	}


	/**
	 * Sets the group type of all address books of the given account.
	 */
	public static void applyGroupType(ContentResolver resolver, String groupType, String accountType, String accountName)
	{
		ContentValues values = new ContentValues();
		values.put("group_type", groupType);
		// Matches by the owning account, not by the book account as enabled() does.
		resolver.update(AddressBookStore.CONTENT_URI, values, "account_name=? AND account_type=?", new String[] { accountName, accountType });
	}


	private static boolean enabled(ContentResolver resolver, Account account)
	{
		try (Cursor c = resolver.query(AddressBookStore.CONTENT_URI, new String[] { "group_type" }, "book_account_name=? AND book_account_type=?",
			new String[] { account.name, account.type }, null))
		{
			// Groups are synced unless the first matching row says "none", with case ignored; no
			// row, or a null group_type, means they are synced.
			return !(c.moveToFirst() && "none".equalsIgnoreCase(c.getString(0)));
		}
	}


	/**
	 * The group ids that have members.
	 */
	private static Set<Long> used(ContentResolver resolver, Account account)
	{
		Set<Long> result = new HashSet<Long>();
		try (Cursor c = resolver.query(AddressBookProvider.asSyncAdapter(Data.CONTENT_URI, account), new String[] { GroupMembership.GROUP_ROW_ID },
			Data.MIMETYPE + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE }, null))
		{
			while (c.moveToNext())
			{
				result.add(c.getLong(0));
			}
		}
		return result;
	}


	/**
	 * Takes in the local changes of the groups before a sync: the members of groups that were renamed or deleted are marked dirty
	 * (their CATEGORIES change), deleted groups are removed and the others are clean again.
	 */
	public static void initialize(Context context, String accountName, String accountType)
	{
		ContentResolver resolver = context.getContentResolver();
		Account account = new Account(accountName, accountType);
		Uri groups = AddressBookProvider.asSyncAdapter(Groups.CONTENT_URI, account);
		boolean enabled = enabled(resolver, account);
		try (Cursor c = resolver.query(groups, new String[] { Groups._ID, Groups.DELETED }, Groups.DIRTY + "=1", null, null))
		{
			while (c.moveToNext())
			{
				// Kept as an array, so it serves as the selection arguments of both the delete and
				// the update below.
				String[] group = { c.getString(0) };
				if (enabled)
				{
					try (Cursor members = resolver.query(AddressBookProvider.asSyncAdapter(Data.CONTENT_URI, account), new String[] {
						Data.RAW_CONTACT_ID }, Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?", new String[] {
							GroupMembership.CONTENT_ITEM_TYPE, group[0] }, null))
					{
						while (members.moveToNext())
						{
							ContentValues dirty = new ContentValues();
							dirty.put(RawContacts.DIRTY, 1);
							resolver.update(AddressBookProvider.asSyncAdapter(RawContacts.CONTENT_URI, account), dirty, RawContacts._ID + "=?",
								new String[] { members.getString(0) });
						}
					}
				}
				if (c.getInt(1) != 0)
				{
					resolver.delete(groups, Groups._ID + "=?", group);
				}
				else
				{
					ContentValues clean = new ContentValues();
					clean.put(Groups.DIRTY, 0);
					resolver.update(groups, clean, Groups._ID + "=?", group);
				}
			}
		}
	}


	/**
	 * The id of the group with the given title; a missing group is created.
	 */
	long groupId(String title)
	{
		Long id = ids.get(title);
		if (id == null)
		{
			ContentValues values = new ContentValues();
			values.put(Groups.TITLE, title);
			values.put(Groups.GROUP_VISIBLE, 1);
			// The insert goes through as the sync adapter, so a new group is not dirty and is not
			// taken as a local change by initialize.
			id = ContentUris.parseId(resolver.insert(AddressBookProvider.asSyncAdapter(Groups.CONTENT_URI, account), values));
			ids.put(title, id);
			titles.put(id, title);
		}
		return id;
	}


	String title(long id)
	{
		return titles.get(id);
	}


	/**
	 * Removes the groups that lost their last member during the sync.
	 */
	public void commit()
	{
		// What remains are the groups that had members at the start but have none now; for
		// example, {3,5} at the start and {5} now leaves {3}. Only groups that are still not dirty
		// are deleted, so local edits survive.
		used.removeAll(used(resolver, account));
		for (long id : used)
		{
			resolver.delete(AddressBookProvider.asSyncAdapter(Groups.CONTENT_URI, account), Groups._ID + "=? AND " + Groups.DIRTY + "=0",
				new String[] { String.valueOf(id) });
		}
	}
}
