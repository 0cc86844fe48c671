/*
 * Drives SyncAdapter.doSync against a local CardDAV server started by testsupport.Radicale, whose
 * rights come from a temporary file the test can rewrite. On the server side, helpers put vCards
 * and read them back with a REPORT. On the device side, they edit or read the contacts provider
 * either as a contacts app or as the sync adapter. The single scenario runs a collection sync and
 * then several contact syncs in order, each step checking the state the step before left on both
 * sides. Books mirror the server, local edits upload, a read-only book reverts, and a deleted
 * collection removes its book.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider2;
import com.smoothsync.smoothsetup.services.AccountDataService;

import davsync.core.contacts.AddressBookProvider;
import davsync.core.contacts.AddressBookStore;

import org.dmfs.android.authenticator.AuthenticatorProvider;
import org.dmfs.android.authenticator.ConfigurableAuthenticator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import testsupport.Radicale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	private static final String AUTHORITY = "com.android.contacts";
	private static final String NAME = "vnd.android.cursor.item/name";
	/**
	 * Lets any user read and write every collection whose path starts with their own name; the
	 * scenario later prepends a stricter section for one book.
	 */
	private static final String RIGHTS = "[all]\nuser: .+\ncollection: ({user}(/.*)?)?\npermissions: RWrw\n";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("alice", "org.dmfs.carddav.account");
	private final AccountManager accounts = AccountManager.get(app);
	private final ContentResolver resolver = app.getContentResolver();
	private File rights;
	private Radicale radicale;


	@Before
	public void setUp() throws Exception
	{
		Robolectric.setupContentProvider(ContactsProvider2.class, AUTHORITY);
		accounts.addAccountExplicitly(account, "secret", null);
		accounts.setUserData(account, "sync_im", "true");
		Intent intent = new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AccountDataService.class),
			Robolectric.setupService(AccountDataService.class).onBind(intent));
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		// A file rather than fixed text so the rights can be rewritten while the server runs; it
		// is removed when the JVM exits.
		rights = File.createTempFile("rights", "");
		rights.deleteOnExit();
		Files.write(rights.toPath(), RIGHTS.getBytes());
		radicale = new Radicale("alice", "secret", false, "--rights-type=from_file", "--rights-file=" + rights);
		// The account URL points at alice's home collection, where the scenario creates the books.
		accounts.setUserData(account, "URL", radicale.url + "alice/");
	}


	@After
	public void tearDown() throws Exception
	{
		radicale.close();
	}


	/** What onPerformSync does behind the trial check: the account's AuthConfig, then doSync. */
	private boolean sync(boolean collections) throws Exception
	{
		// True refreshes the list of address books; false syncs the contacts of the books already
		// known.
		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", collections);
		try (ContentProviderClient provider = resolver.acquireContentProviderClient(AUTHORITY))
		{
			// Each call gets a fresh SyncResult that is never inspected; only doSync's boolean is
			// returned, and try-with-resources closes the provider client after the sync.
			return new SyncAdapter(app, false).doSync(account, extras, AUTHORITY, provider, new SyncResult(),
				((ConfigurableAuthenticator) AuthenticatorProvider.forType(app, "password:").authTokenSource(app, account)).authConfig(app));
		}
	}


	/** Each row's columns joined by '|'. */
	private List<String> rows(Uri uri, String columns, String where, String... args)
	{
		// The columns string is passed as one projection item and also as the sort order, so
		// "display_name,book_account_name" yields two cursor columns and sorts by both;
		// String.join prints null values as "null".
		List<String> rows = new ArrayList<>();
		try (Cursor c = resolver.query(uri, new String[] { columns }, where, args, columns))
		{
			while (c.moveToNext())
			{
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; ++i)
				{
					row[i] = c.getString(i);
				}
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}


	private String contact(String name)
	{
		// Returns the raw contact id of the first name row with that text; with no such row,
		// get(0) throws, so a bare call serves as an existence check.
		return rows(Data.CONTENT_URI, "raw_contact_id", "mimetype=? AND data1=?", NAME, name).get(0);
	}


	private void put(String path, String... lines) throws Exception
	{
		// Lines are joined with CRLF inside a vCard 3.0 envelope.
		radicale.request("PUT", path, "BEGIN:VCARD\r\nVERSION:3.0\r\n" + String.join("\r\n", lines) + "\r\nEND:VCARD\r\n");
	}


	private String server(String path) throws Exception
	{
		// An addressbook-query that asks only for address-data returns every card in the
		// collection, giving a text snapshot of what the server holds.
		return radicale.request("REPORT", path, "<C:addressbook-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><D:prop>"
			+ "<C:address-data/></D:prop></C:addressbook-query>");
	}


	/** As a contacts app or as the sync adapter. */
	private void set(Uri uri, boolean asSyncAdapter, String column, String value, String where, String... args)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		// With caller_is_syncadapter=true the contacts provider does not mark the row dirty, so
		// the sync will not upload the change; without it the edit becomes dirty like any app
		// edit.
		resolver.update(asSyncAdapter ? uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build() : uri, values, where, args);
	}


	/** As a contacts app. */
	private void create(String book, String name)
	{
		// Inserted without the sync-adapter flag, the raw contact starts dirty and with no
		// sourceid, so the next sync uploads it.
		ContentValues values = new ContentValues();
		values.put("account_name", book);
		values.put("account_type", AddressBookProvider.ACCOUNT_TYPE);
		String id = resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment();
		values.clear();
		values.put("raw_contact_id", id);
		values.put("mimetype", NAME);
		values.put("data1", name);
		resolver.insert(Data.CONTENT_URI, values);
	}


	@Test
	public void addressBooksAndContactsFollowTheServer() throws Exception
	{
		radicale.mkaddressbook("alice/friends/", "Friends");
		radicale.mkaddressbook("alice/work/", "Work");
		put("alice/friends/ann.vcf", "UID:ann", "FN:Ann", "TEL;TYPE=CELL:111", "TEL;TYPE=WORK,VOICE:222",
			"EMAIL;TYPE=INTERNET,HOME:ann@home.example", "X-JABBER;TYPE=WORK:ann@jabber.example", "ADR;TYPE=HOME:;;1 Main St;Town;;12345;",
			"CATEGORIES:Club", "PHOTO;VALUE=uri:http://127.0.0.1:1/ann.jpg");
		put("alice/friends/bob.vcf", "UID:bob", "FN:Bob", "TEL;TYPE=HOME:333");
		put("alice/work/carl.vcf", "UID:carl", "FN:Carl");
		// Eve is put before the rights file turns this book read-only; after that the server would
		// refuse the write.
		radicale.mkaddressbook("alice/ro/", "Shared");
		put("alice/ro/eve.vcf", "UID:eve", "FN:Eve");
		// The [ro] section is placed ahead of the general rule, so from here on alice may only
		// read alice/ro.
		Files.write(rights.toPath(), ("[ro]\nuser: .+\ncollection: {user}/ro\npermissions: r\n" + RIGHTS).getBytes());
		// Snapshot of the read-only book, compared after the local edits to show nothing was
		// written back.
		String shared = server("alice/ro/");
		// The collection sync lists all three books, sorted by display name, each backed by an
		// account of the same name.
		assertTrue(sync(true));
		assertEquals(asList("Friends|Friends", "Shared|Shared", "Work|Work"), rows(AddressBookStore.CONTENT_URI, "display_name,book_account_name", null));

		assertTrue(sync(false));
		// substr(mimetype,25) drops the 24-character prefix "vnd.android.cursor.item/" and keeps
		// the kind; data2 holds the type each vCard TYPE maps to, e.g. CELL to 2 and WORK to 3 for
		// phones.
		assertEquals(asList("email_v2|ann@home.example|1", "group_membership|1|null", "im|ann@jabber.example|2", "name|Ann|null", "phone_v2|111|2",
			"phone_v2|222|3", "photo|null|null", "postal-address_v2|1 Main St\n12345\nTown|1"), rows(Data.CONTENT_URI,
			"substr(mimetype,25),data1,data2", "raw_contact_id=?", contact("Ann")));
		// The one row with data_sync3 = 1 is Ann's photo, still waiting for download, with its URL
		// in data_sync2; the subquery shows the group title Club made from CATEGORIES.
		assertEquals(asList("Club|http://127.0.0.1:1/ann.jpg"), rows(Data.CONTENT_URI, "(SELECT title FROM groups),data_sync2", "data_sync3=1"));
		// the photo sync starts for the book with a photo URL
		assertEquals(asList("Friends"), shadowOf(app).getAllStartedServices().stream().filter(i -> i.getComponent() != null).map(
			i -> ((Account) i.getParcelableExtra("account")).name).collect(Collectors.toList()));

		set(Data.CONTENT_URI, false, "data1", "Robert", "data1=?", "Bob");
		create("Friends", "Dora");
		// the read-only book syncs one way
		set(Data.CONTENT_URI, false, "data1", "Eva", "data1=?", "Eve");
		// Both edits in Shared, the rename to Eva and the new Mallory, are local only, because the
		// server now allows reads alone there.
		create("Shared", "Mallory");
		// A delete made as an app only flags the raw contact as deleted; the next sync removes
		// Ann's card on the server.
		resolver.delete(RawContacts.CONTENT_URI, "_id=?", new String[] { contact("Ann") });
		assertTrue(sync(false));
		String friends = server("alice/friends/");
		// The snapshot doubles as the assert message, so a failure prints what the server holds.
		assertTrue(friends, friends.contains("FN:Robert") && friends.contains("HOME:333") && friends.contains("FN:Dora") && !friends.contains("Ann"));
		// Shared on the server still matches the snapshot taken before the edits.
		assertEquals(shared, server("alice/ro/"));
		// The sync restored Eve from the server and removed Mallory, leaving one clean row.
		assertEquals(asList("Eve|0"), rows(Data.CONTENT_URI, "data1,dirty", "account_name=?", "Shared"));
		// No raw contact is left dirty, deleted or without a server URL in sourceid.
		assertEquals(asList("0"), rows(RawContacts.CONTENT_URI, "count(*)", "dirty=1 OR deleted=1 OR sourceid IS NULL"));

		// unchanged sync token: nothing is listed, not even an item with a stale ETag
		assertTrue(sync(false));
		// the contact created on the device is there once, under the URL the server holds
		List<String> dora = rows(Data.CONTENT_URI, "sourceid", "mimetype=? AND data1=?", NAME, "Dora");
		assertEquals(1, dora.size());
		// The sourceid appears as tag text in the report, that is as an href, so it names Dora's
		// card on the server.
		assertTrue(friends, friends.contains(">" + dora.get(0) + "<"));
		set(Data.CONTENT_URI, true, "data1", "Marker", "data1=?", "Robert");
		set(RawContacts.CONTENT_URI, true, RawContacts.SYNC1, "stale", "_id=?", contact("Marker"));
		// The rename to Marker bypassed dirty marking and SYNC1 holds a stale value, yet with the
		// sync token unchanged nothing is fetched, so the server's Robert does not replace Marker.
		assertTrue(sync(false));
		// Throws if the Marker row is gone.
		contact("Marker");

		// Deleting the collection on the server and then running a collection sync drops the Work
		// book, its raw contacts and its account.
		radicale.request("DELETE", "alice/work/", null);
		assertTrue(sync(true));
		assertEquals(asList("Friends", "Shared"), rows(AddressBookStore.CONTENT_URI, "display_name", null));
		assertEquals(asList("0"), rows(RawContacts.CONTENT_URI, "count(*)", "account_name=?", "Work"));
		// One address book account remains for each of Friends and Shared.
		assertEquals(2, accounts.getAccountsByType(AddressBookProvider.ACCOUNT_TYPE).length);
	}
}
