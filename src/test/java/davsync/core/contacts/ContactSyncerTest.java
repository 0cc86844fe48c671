/*
 * Robolectric tests that run ContactSyncer against an in-memory contacts provider and check the
 * results both as raw Data rows and as cards read back. vCards enter through insert, update and
 * remove and are written on commit. Edits made through the plain ContentResolver must then show up
 * as dirty items, deleted items or items without a url. Group rows must follow CATEGORIES, and an
 * address book's account and contacts must appear and vanish with it. The helpers rows, column and
 * item query the provider afresh on each call, so assertions see what the provider holds at that
 * moment.
 */
package davsync.core.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider2;

import common.lib.syncer.LocalSource.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class ContactSyncerTest
{
	/**
	 * One vCard that touches every mapped kind and also carries an unmapped X-CUSTOM line. The
	 * tests reuse it through String.replace on "Jane Doe", "+1 111" and "Friends,Work", so each of
	 * those substrings must stay unique in it. The NOTE holds a newline escaped in vCard form.
	 */
	private static final String CARD = "BEGIN:VCARD\nVERSION:3.0\nUID:u1\nFN:Jane Doe\nN:Doe;Jane;;Dr.;\nTEL;TYPE=CELL,WORK,VOICE:+1 111\n"
		+ "TEL;TYPE=HOME;TYPE=VOICE:+1 222\nTEL;TYPE=callback:+1 333\nEMAIL;TYPE=INTERNET,WORK:j@work.example\n"
		+ "EMAIL;TYPE=INTERNET,mobile:j@mobile.example\nX-JABBER;TYPE=HOME:j@jabber.example\n"
		+ "IMPP;TYPE=WORK;X-SERVICE-TYPE=googletalk:xmpp:j@talk.example\nADR;TYPE=HOME:;;1 Main St;Town;;12345;Land\nORG:ACME;Sales\n"
		+ "TITLE:Boss\nNOTE:a\\nb\nURL;TYPE=WORK:http://acme.example\nBDAY:1980-05-17\nX-ABRELATEDNAMES;TYPE=spouse:John\n"
		+ "X-PHONETIC-FIRST-NAME:Jayn\nCATEGORIES:Friends,Work\nPHOTO;VALUE=uri:http://127.0.0.1/p.jpg\nX-CUSTOM:kept\nEND:VCARD\n";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	/**
	 * The address-book account that the syncer and provider write to;
	 * addressBooksComeAndGoWithTheirAccounts shows that a book added under the owning account gets
	 * exactly this account.
	 */
	private final Account book = new Account("Book", AddressBookProvider.ACCOUNT_TYPE);
	private AddressBookProvider provider;


	@Before
	public void setUp()
	{
		// Registers ContactsProvider2 under the contacts authority, so every resolver call in a
		// test, including those made by the code under test, runs against an in-memory database.
		Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
		provider = new AddressBookProvider(context, book);
	}


	private ContactSyncer syncer(boolean switches)
	{
		ContactSyncer syncer = new ContactSyncer(provider, new ContactGroupHelper(context, book.name, book.type));
		// One switch value feeds all three sync options. With false, as
		// switchesOffKeepTheirPropertiesOutOfTheRows shows, IM, relation and phonetic-name data
		// stay out of the rows but still come back in the card that is read.
		syncer.setSyncOptions(switches, switches, switches);
		return syncer;
	}


	/** data1 to the row, of the given kind. */
	private Map<String, ContentValues> rows(String kind)
	{
		// Keyed by data1 in query order. A later row with the same data1 replaces an earlier one,
		// and a row without data1, such as the photo row, is stored under the null key.
		Map<String, ContentValues> rows = new LinkedHashMap<>();
		try (Cursor c = resolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?", new String[] { "vnd.android.cursor.item/" + kind }, null))
		{
			while (c.moveToNext())
			{
				ContentValues v = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, v);
				rows.put(v.getAsString("data1"), v);
			}
		}
		return rows;
	}


	private String column(String kind, String data1, String column)
	{
		// Throws NullPointerException when no row of that kind has this data1, so a missing row
		// becomes a test error rather than a null comparison.
		return rows(kind).get(data1).getAsString(column);
	}


	/** The properties of a card, with their parameter values as sets, to compare cards regardless of order. */
	private static Set<String> lines(VCard card)
	{
		// A sorted set, so property order is ignored and identical lines collapse into one.
		Set<String> lines = new TreeSet<>();
		for (Property p : card.properties)
		{
			Map<String, Set<String>> params = new TreeMap<>();
			// Each parameter's values are joined, upper-cased and split again on commas, so
			// TYPE=HOME;TYPE=VOICE and TYPE=home,voice both become [HOME, VOICE]; the TreeMap also
			// sorts the parameter names.
			p.params.forEach((k, v) -> params.put(k, new TreeSet<>(Arrays.asList(String.join(",", v).toUpperCase().split(",")))));
			// Example: the first TEL line becomes TEL{TYPE=[CELL, VOICE, WORK]}:+1 111.
			lines.add(p.name + params + ":" + p.value);
		}
		return lines;
	}


	private boolean hasBooks(AddressBookProvider books)
	{
		AddressBookCursor cursor = books.queryAddressBooks();
		// Only asks whether a first row exists, and closes the cursor before returning.
		boolean result = cursor.hasNext();
		cursor.close();
		return result;
	}


	private Item item(String url)
	{
		// Builds a new syncer for every lookup and scans its items() for the matching url.
		for (Item item : syncer(true).items())
		{
			// A null url matches the item that has no url yet, which is a contact created locally
			// and never uploaded. The method returns null when nothing matches, and
			// localChangesSurfaceAndServerWritesClearThem relies on that to prove a removal.
			if (url == null ? item.url == null : url.equals(item.url))
			{
				return item;
			}
		}
		return null;
	}


	@Test
	public void vCardToRowsAndBack() throws Exception
	{
		ContactSyncer syncer = syncer(true);
		syncer.insert("/c/1.vcf", "e1", VCard.parse(CARD));
		// The insert is only staged in the syncer; the row checks below rely on commit having
		// written it.
		assertTrue(syncer.commit());

		// Expected Android type codes: CELL,WORK maps to work mobile (17), HOME to home (1) and
		// callback to 8; for emails, WORK maps to 2 and mobile to 4.
		assertEquals("17", column("phone_v2", "+1 111", "data2"));
		assertEquals("1", column("phone_v2", "+1 222", "data2"));
		assertEquals("8", column("phone_v2", "+1 333", "data2"));
		assertEquals("2", column("email_v2", "j@work.example", "data2"));
		assertEquals("4", column("email_v2", "j@mobile.example", "data2"));
		// data5 is the IM protocol: X-JABBER gives 7, and IMPP with X-SERVICE-TYPE=googletalk
		// gives 5. That IMPP row is keyed by its address with the xmpp: scheme removed, and the
		// HOME type gives data2 of 1.
		assertEquals("7", column("im", "j@jabber.example", "data5"));
		assertEquals("1", column("im", "j@jabber.example", "data2"));
		assertEquals("5", column("im", "j@talk.example", "data5"));
		// The postal row's data1 is a formatted address with street, postcode, city and country on
		// separate lines, while the city alone sits in data7.
		assertEquals("Town", column("postal-address_v2", "1 Main St\n12345\nTown\nLand", "data7"));
		// TITLE joins the ORG row. N, FN and the phonetic first name all land on one name row,
		// keyed by the display name.
		assertEquals("Boss", column("organization", "ACME", "data4"));
		assertEquals("5", column("website", "http://acme.example", "data2"));
		assertEquals("3", column("contact_event", "1980-05-17", "data2"));
		assertEquals("14", column("relation", "John", "data2"));
		assertEquals("Jayn", column("name", "Jane Doe", "data7"));
		// The photo row has no data1, so it is fetched under the null key; data_sync2 holds the
		// photo URI and data_sync3 holds 1.
		assertEquals("1", rows("photo").get(null).getAsString("data_sync3"));
		assertEquals("http://127.0.0.1/p.jpg", rows("photo").get(null).getAsString("data_sync2"));
		List<String> groups = new ArrayList<>();
		// group_membership rows carry the group's row id in data1. Each id is resolved to its
		// title, in the order the Data query returned the memberships.
		for (String id : rows("group_membership").keySet())
		{
			try (Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.parseLong(id)), null, null, null, null))
			{
				c.moveToFirst();
				groups.add(c.getString(c.getColumnIndex("title")));
			}
		}
		assertEquals(Arrays.asList("Friends", "Work"), groups);

		Item item = item("/c/1.vcf");
		assertEquals("e1", item.etag);
		assertFalse(item.dirty);
		// Reading the committed contact back must give the same set of lines as the original card,
		// including the X-CUSTOM line.
		assertEquals(lines(VCard.parse(CARD)), lines(syncer.read(item)));
	}


	@Test
	public void switchesOffKeepTheirPropertiesOutOfTheRows() throws Exception
	{
		ContactSyncer syncer = syncer(false);
		syncer.insert("/c/1.vcf", "e1", VCard.parse(CARD));
		syncer.commit();
		assertTrue(rows("im").isEmpty());
		assertTrue(rows("relation").isEmpty());
		// With the switch off, the name row exists but its data7 is null.
		assertNull(column("name", "Jane Doe", "data7"));
		// The properties that were switched off are still expected back when the card is read.
		assertEquals(lines(VCard.parse(CARD)), lines(syncer.read(item("/c/1.vcf"))));
	}


	@Test
	public void localChangesSurfaceAndServerWritesClearThem() throws Exception
	{
		ContactSyncer syncer = syncer(true);
		for (String n : new String[] { "1", "2", "3" })
		{
			// Three contacts that differ only in their name, so rows keyed by display name stay
			// apart.
			syncer.insert("/c/" + n + ".vcf", "e" + n, VCard.parse(CARD.replace("Jane Doe", "Jane " + n)));
		}
		syncer.commit();
		// the user edits 1, deletes 2 and adds a contact
		ContentValues phone = new ContentValues();
		phone.put("data1", "+1 999");
		// A plain resolver update, not flagged as coming from a sync adapter, so the provider
		// marks the raw contact dirty.
		resolver.update(Data.CONTENT_URI, phone, "data1=? AND raw_contact_id=?", new String[] { "+1 111", String.valueOf(item("/c/1.vcf").id) });
		// Deleted without caller_is_syncadapter, the raw contact is only marked deleted and stays
		// visible to the syncer.
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, item("/c/2.vcf").id), null, null);
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, book.name);
		raw.put(RawContacts.ACCOUNT_TYPE, book.type);
		// A raw contact in the book with no url: a local addition that is not yet on the server.
		resolver.insert(RawContacts.CONTENT_URI, raw);

		assertTrue(item("/c/1.vcf").dirty);
		assertTrue(item("/c/2.vcf").deleted);
		assertFalse(item("/c/3.vcf").dirty || item("/c/3.vcf").deleted);
		assertTrue(item(null).dirty);
		// Four entities: the three synced contacts, including the one marked deleted, plus the new
		// one.
		assertEquals(4, syncer.getEntities().length);

		// The server's version replaces the local edit. After commit, the +1 555 row belongs to
		// contact 1 and the user's +1 999 is gone.
		syncer.update(item("/c/1.vcf"), "e1b", VCard.parse(CARD.replace("+1 111", "+1 555")));
		// The id is captured first because item("/c/2.vcf") returns null once the removal is
		// committed.
		long two = item("/c/2.vcf").id;
		syncer.remove(item("/c/2.vcf"));
		// Gives the local addition its server url and ETag; after commit it must be found under
		// that url and be clean.
		syncer.uploaded(item(null), "/c/4.vcf", "e4");
		syncer.commit();
		Item one = item("/c/1.vcf");
		assertFalse(one.dirty);
		assertEquals("e1b", one.etag);
		assertEquals(String.valueOf(one.id), column("phone_v2", "+1 555", "raw_contact_id"));
		assertNull(rows("phone_v2").get("+1 999"));
		assertNull(item("/c/2.vcf"));
		// remove must delete the raw contact's Data rows, not merely mark it.
		try (Cursor c = resolver.query(Data.CONTENT_URI, null, "raw_contact_id=?", new String[] { String.valueOf(two) }, null))
		{
			assertEquals(0, c.getCount());
		}
		assertFalse(item("/c/4.vcf").dirty);
		// no beginWrite: a one-way book, read-only to the user
		provider.finishSync();
		// raw_contact_is_read_only is read through the Data row of contact 3, which the test never
		// touched.
		assertEquals("1", column("name", "Jane 3", "raw_contact_is_read_only"));
	}


	private List<String> groupTitles()
	{
		List<String> titles = new ArrayList<>();
		// Every group title the resolver returns, across all accounts, sorted by title.
		try (Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "title" }, null, null, "title"))
		{
			while (c.moveToNext())
			{
				titles.add(c.getString(0));
			}
		}
		return titles;
	}


	@Test
	public void groupsFollowTheCategories() throws Exception
	{
		ContactSyncer syncer = syncer(true);
		syncer.insert("/c/1.vcf", "e1", VCard.parse(CARD));
		syncer.commit();
		// the user renames a group: its members go to the server with the new name
		ContentValues title = new ContentValues();
		title.put("title", "Job");
		// A rename from Work to Job made on the user side through the plain resolver.
		resolver.update(ContactsContract.Groups.CONTENT_URI, title, "title=?", new String[] { "Work" });
		// initialize is expected to notice the renamed group and mark its members dirty, and the
		// card read afterwards carries the new name in CATEGORIES.
		ContactGroupHelper.initialize(context, book.name, book.type);
		assertTrue(item("/c/1.vcf").dirty);
		assertEquals("Friends,Job", syncer(true).read(item("/c/1.vcf")).getProperty("CATEGORIES").value);
		// the server drops a category: the group that lost its last member goes
		ContactGroupHelper groups = new ContactGroupHelper(context, book.name, book.type);
		// This syncer gets no setSyncOptions call. groups.commit runs after syncer.commit, and
		// after both only Job is left, because Friends has lost its last member.
		syncer = new ContactSyncer(provider, groups);
		syncer.update(item("/c/1.vcf"), "e2", VCard.parse(CARD.replace("Friends,Work", "Job")));
		syncer.commit();
		groups.commit();
		assertEquals(Arrays.asList("Job"), groupTitles());
		// group type "none": CATEGORIES stay in the vCard only
		Account account = new Account("me", "org.dmfs.carddav.account");
		// A second account that owns an address book named Book.
		// addressBooksComeAndGoWithTheirAccounts shows that such a book's account equals book, so
		// the group type set below reaches the syncer's contacts.
		AddressBookProvider books = new AddressBookProvider(context, account);
		books.addAddressBook("http://127.0.0.1/ab/", "Book", false, true);
		books.commit();
		// Set through the owning account's type and name, not through the book account.
		ContactGroupHelper.applyGroupType(resolver, "none", account.type, account.name);
		syncer = syncer(true);
		syncer.insert("/c/2.vcf", "e1", VCard.parse(CARD));
		syncer.commit();
		assertEquals(Arrays.asList("Job"), groupTitles());
		// The titles are unchanged, with Job still the only one, yet the card keeps both of its
		// categories.
		assertEquals("Friends,Work", syncer.read(item("/c/2.vcf")).getProperty("CATEGORIES").value);
	}


	@Test
	public void addressBooksComeAndGoWithTheirAccounts() throws Exception
	{
		Account account = new Account("me", "org.dmfs.carddav.account");
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, null, null);
		AddressBookProvider books = new AddressBookProvider(context, account);
		books.addAddressBook("http://127.0.0.1/ab/", "Book", false, true);
		// addAddressBook is only staged: no book exists before commit.
		assertFalse(hasBooks(books));
		books.commit();

		AddressBookCursor cursor = books.queryAddressBooks();
		cursor.next();
		assertFalse(cursor.hasNext());
		assertEquals("http://127.0.0.1/ab/", cursor.getUrl());
		assertTrue(cursor.isSyncEnabled());
		assertEquals(book, cursor.getAccount());
		// The commit also adds exactly one account of the address-book type, and it equals book.
		assertEquals(Arrays.asList(book), Arrays.asList(accountManager.getAccountsByType(AddressBookProvider.ACCOUNT_TYPE)));
		long id = cursor.getId();
		cursor.close();
		// setSyncToken takes effect without a commit, as the next query shows.
		books.setSyncToken(id, "t1");
		cursor = books.queryAddressBooks();
		cursor.next();
		assertEquals("t1", cursor.getSyncToken());
		cursor.close();

		ContactSyncer syncer = syncer(true);
		syncer.insert("/c/1.vcf", "e1", VCard.parse(CARD));
		syncer.commit();
		// Removing the book and committing takes away its account and all its contacts and Data
		// rows; the syncer created earlier then finds no entities.
		books.removeAddressBook(id);
		books.commit();
		assertFalse(hasBooks(books));
		assertEquals(0, accountManager.getAccountsByType(AddressBookProvider.ACCOUNT_TYPE).length);
		assertEquals(0, syncer.getEntities().length);
		assertTrue(rows("phone_v2").isEmpty());
	}
}
