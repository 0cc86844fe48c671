package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.calendar.data.BundleKeys;

import com.android.providers.calendar.CalendarProvider2;
import com.smoothsync.smoothsetup.services.AccountDataService;
import common.lib.davclient.keys.SyncKeys;

import org.dmfs.android.authenticator.AuthenticatorProvider;
import org.dmfs.android.authorityservices.data.SyncBundle;
import org.dmfs.android.authenticator.ConfigurableAuthenticator;
import org.dmfs.android.davpush.standin.PushDavServer;
import org.dmfs.android.davpush.standin.PushMessaging;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import testsupport.Radicale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class CalDavSyncAdapterTest
{
	private static final String AUTHORITY = "com.android.calendar";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("alice", "org.dmfs.carddav.account");
	private final AccountManager accounts = AccountManager.get(app);
	private final ContentResolver resolver = app.getContentResolver();
	private final CalDavSyncAdapter adapter = new CalDavSyncAdapter(app, false);
	private Radicale radicale;


	@Before
	public void setUp() throws Exception
	{
		Robolectric.setupContentProvider(CalendarProvider2.class, AUTHORITY);
		accounts.addAccountExplicitly(account, "secret", null);
		accounts.setUserData(account, "USER", "alice");
		Intent intent = new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(app.getPackageName());
		// Any bindService call for the account-service intent in this package gets
		// AccountDataService's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AccountDataService.class),
			Robolectric.setupService(AccountDataService.class).onBind(intent));
		// Makes onServiceConnected run inside bindService, so binding is finished before the call
		// returns.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		radicale = new Radicale("alice", "secret");
		// The default account URL; tests that use another server or scheme overwrite it.
		accounts.setUserData(account, "URL", radicale.url + "alice/");
	}


	@After
	public void tearDown() throws Exception
	{
		radicale.close();
	}


	/** What onPerformSync does behind the trial check: the account's AuthConfig, then doSync. */
	private boolean sync(String... flags) throws Exception
	{
		Bundle extras = new Bundle();
		for (String flag : flags)
		{
			// Each flag becomes a true boolean extra; for example,
			// sync("org.dmfs.SYNC_COLLECTIONS") passes only that one.
			extras.putBoolean(flag, true);
		}
		try (ContentProviderClient provider = resolver.acquireContentProviderClient(AUTHORITY))
		{
			// The provider client is closed by try-with-resources after doSync returns. The
			// AuthConfig comes from the password authenticator for the account whose password
			// setUp stored.
			return adapter.doSync(account, extras, AUTHORITY, provider, new SyncResult(),
				((ConfigurableAuthenticator) AuthenticatorProvider.forType(app, "password:").authTokenSource(app, account)).authConfig(app));
		}
	}


	private static Uri uri(String table, boolean asSyncAdapter)
	{
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + table);
		// As a sync adapter, the URI carries caller_is_syncadapter and the account. Writes through
		// it can then set sync columns such as _sync_id and cal_sync10 without marking rows dirty,
		// while plain URIs act like a calendar app.
		return asSyncAdapter ? uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "alice")
			.appendQueryParameter("account_type", "org.dmfs.carddav.account").build() : uri;
	}


	/** The rows of a table, each the given columns joined by '|', in _id order. */
	private List<String> rows(String table, String columns, String where, String... args)
	{
		List<String> rows = new ArrayList<>();
		// columns is split on commas, so no column name may contain one; rows come back in _id
		// order.
		try (Cursor c = resolver.query(uri(table, false), columns.split(","), where, args, "_id"))
		{
			while (c.moveToNext())
			{
				// Concatenating with "" and StringBuilder.append both turn a null value into the
				// text null, which the expected rows below rely on.
				StringBuilder row = new StringBuilder(c.getString(0) + "");
				for (int i = 1; i < c.getColumnCount(); ++i)
				{
					row.append('|').append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}


	private String calendar(String name)
	{
		// The _id, as text, of the first calendar with that name; throws IndexOutOfBoundsException
		// when there is none.
		return rows("calendars", "_id", "name=?", name).get(0);
	}


	private long insert(String table, boolean asSyncAdapter, Object... values)
	{
		ContentValues row = new ContentValues();
		for (int i = 0; i < values.length; i += 2)
		{
			// values alternate column and value, and every value is stored as its toString, so
			// numbers go in as text.
			row.put((String) values[i], values[i + 1].toString());
		}
		// The new row's id is the last path segment of the URI the insert returns.
		return Long.parseLong(resolver.insert(uri(table, asSyncAdapter), row).getLastPathSegment());
	}


	/** The UTC date (yyyyMMdd) the given days from today, with "T" + hour when hour >= 0. */
	private static String day(int days, int hour)
	{
		// Example: day(1, 10) is tomorrow's UTC date as yyyyMMdd followed by T100000Z, and day(2,
		// -1) is the bare date used for an all-day DTSTART.
		return LocalDate.now(ZoneOffset.UTC).plusDays(days).toString().replace("-", "") + (hour < 0 ? "" : String.format("T%02d0000Z", hour));
	}


	private void put(String path, String... lines) throws Exception
	{
		// Wraps the given lines in a VCALENDAR with CRLF line ends; the PUT must answer with a 20x
		// status.
		String body = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + String.join("\r\n", lines) + "\r\nEND:VCALENDAR\r\n";
		assertTrue(radicale.request("PUT", path, body).startsWith("20"));
	}


	/** The calendar data and ETags of a server collection. */
	private String serverData(String path) throws Exception
	{
		return radicale.request("REPORT", path, "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:prop><D:getetag/>"
			+ "<C:calendar-data/></D:prop><C:filter><C:comp-filter name=\"VCALENDAR\"/></C:filter></C:calendar-query>").replace("\r\n ", "");
	}


	@Test
	public void calendarsFollowTheServer() throws Exception
	{
		radicale.mkcalendar("alice/work/", "Work", "#FF0000", "VEVENT");
		radicale.mkcalendar("alice/home/", "Home", "#00FF00", "VEVENT", "VTODO");
		radicale.mkcalendar("alice/tasks/", "Tasks", "#0000FF", "VTODO");
		String url = "caldav" + radicale.url.substring(4) + "alice/";

		assertTrue(sync("org.dmfs.SYNC_COLLECTIONS"));
		// the task list is no event calendar
		assertEquals(asList(url + "home/|Home|-16711936|700|alice", url + "work/|Work|-65536|700|alice"),
			rows("calendars", "_sync_id,calendar_displayName,calendar_color,calendar_access_level,ownerAccount", null));

		// Deleted on the server, so the next collection sync must drop Home.
		radicale.request("DELETE", "alice/home/", null);
		// a rename made on the device waits in the calendar's sync data, is sent, and comes back with the server's names
		SyncBundle pending = new SyncBundle();
		pending.put(SyncKeys.PENDING_OPERATIONS, "{DAV:}displayname=Office");
		ContentValues data = new ContentValues();
		// The pending rename is stored as a SyncBundle blob in cal_sync10, written through the
		// sync-adapter URI.
		data.put("cal_sync10", pending.toBlob(BundleKeys.KEY, true));
		resolver.update(uri("calendars", true), data, "name=?", new String[] { "Work" });
		assertTrue(sync("org.dmfs.SYNC_PENDING_OPERATIONS"));
		assertTrue(sync("org.dmfs.SYNC_COLLECTIONS"));
		// After both syncs only Work is left, carrying the name Office that came back from the
		// server.
		assertEquals(asList(url + "work/|Office"), rows("calendars", "_sync_id,name", null));
	}


	@Test
	public void eventsSyncBothWays() throws Exception
	{
		radicale.mkcalendar("alice/work/", "Work", "#FF0000", "VEVENT");
		radicale.mkcalendar("alice/home/", "Home", "#00FF00", "VEVENT");
		radicale.putEvent("alice/home/timed.ics", "timed", "Dentist", day(1, 10), day(1, 11));
		// A date-valued start and end make an all-day event one day long.
		put("alice/work/allday.ics", "BEGIN:VEVENT", "UID:allday", "DTSTAMP:20240101T000000Z", "DTSTART;VALUE=DATE:" + day(2, -1),
			"DTEND;VALUE=DATE:" + day(3, -1), "SUMMARY:Holiday", "END:VEVENT");
		// A weekly series with an organizer, one accepted attendee and a 15-minute display alarm.
		// It also has an overridden instance on day 8, moved from 9:00 to 11:00.
		put("alice/work/weekly.ics", "BEGIN:VEVENT", "UID:weekly", "DTSTAMP:20240101T000000Z", "DTSTART:" + day(1, 9), "DTEND:" + day(1, 10),
			"RRULE:FREQ=WEEKLY;COUNT=5", "SUMMARY:Standup", "ORGANIZER:mailto:alice@example.org", "ATTENDEE;CN=Bob;PARTSTAT=ACCEPTED:mailto:bob@example.org",
			"BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT15M", "DESCRIPTION:Standup", "END:VALARM", "END:VEVENT", "BEGIN:VEVENT", "UID:weekly",
			"DTSTAMP:20240101T000000Z", "RECURRENCE-ID:" + day(8, 9), "DTSTART:" + day(8, 11), "DTEND:" + day(8, 12), "SUMMARY:Standup moved", "END:VEVENT");

		assertTrue(sync());
		String work = calendar("Work"), home = calendar("Home");
		// allDay is 1 only for the date-valued Holiday. The series keeps its RRULE, and the moved
		// instance is a separate row whose original_sync_id is the series' server path.
		assertEquals(asList(home + "|Dentist|0|null|null", work + "|Holiday|1|null|null", work + "|Standup|0|FREQ=WEEKLY;COUNT=5|null",
			work + "|Standup moved|0|null|/alice/work/weekly.ics"), rows("events", "calendar_id,title,allDay,rrule,original_sync_id", null));
		String standup = rows("events", "_id", "title=?", "Standup").get(0);
		// Bob's PARTSTAT=ACCEPTED becomes attendeeStatus 1, and TRIGGER:-PT15M becomes a 15-minute
		// reminder.
		assertEquals(asList("bob@example.org|Bob|1"), rows("attendees", "attendeeEmail,attendeeName,attendeeStatus", "event_id=?", standup));
		assertEquals(asList("15"), rows("reminders", "minutes", "event_id=?", standup));

		// local changes as a calendar app makes them
		insert("events", false, "calendar_id", work, "title", "Lunch", "dtstart", System.currentTimeMillis() + 86400000L, "dtend",
			System.currentTimeMillis() + 90000000L, "eventTimezone", "UTC");
		// These use plain URIs, so the insert, update and delete all leave work for the next sync.
		// The new event starts one day ahead and lasts one hour, from 86400000 to 90000000 ms
		// ahead.
		ContentValues title = new ContentValues();
		title.put("title", "Dentist at 11");
		resolver.update(uri("events", false), title, "title=?", new String[] { "Dentist" });
		resolver.delete(uri("events", false), "title=?", new String[] { "Holiday" });
		assertTrue(sync());
		String workData = serverData("alice/work/"), homeData = serverData("alice/home/");
		// After upload, Lunch is on the work collection, Holiday is gone from it, and the renamed
		// Dentist is on home.
		assertTrue(workData.contains("SUMMARY:Lunch") && !workData.contains("Holiday") && homeData.contains("SUMMARY:Dentist at 11"));
		// ETags kept, nothing left dirty
		for (String row : rows("events", "sync_data3,sync_data2,dirty", "original_id is null"))
		{
			// Only rows with a null original_id are checked, so moved instances are skipped. Each
			// row splits into href (sync_data3), ETag (sync_data2) and dirty.
			String[] r = row.split("\\|");
			String data = r[0].contains("/home/") ? homeData : workData;
			// In the REPORT of its own collection, the href must appear followed by a closing-tag
			// '<' and the ETag must appear in quotes. dirty must be 0, and the row serves as the
			// failure message.
			assertTrue(row, data.contains(r[0] + "<") && data.contains("\"" + r[1] + "\"") && r[2].equals("0"));
		}

		// changed on both sides: the server wins
		put("alice/work/weekly.ics", "BEGIN:VEVENT", "UID:weekly", "DTSTAMP:20240102T000000Z", "DTSTART:" + day(1, 9), "DTEND:" + day(1, 10),
			"SUMMARY:Daily", "END:VEVENT");
		// The series is edited locally after the server already changed it; the sync below keeps
		// the server's Daily.
		title.put("title", "Standup local");
		resolver.update(uri("events", false), title, "_id=?", new String[] { standup });
		assertTrue(sync());
		assertEquals(asList("Daily"), rows("events", "title", "sync_data3=?", "/alice/work/weekly.ics"));

		// unchanged on the server, clean here: nothing is downloaded
		title.put("title", "Marker");
		// Written through the sync-adapter URI, so the row is not dirty. The server copy is also
		// unchanged, so the sync must leave Marker in place rather than download again.
		resolver.update(uri("events", true), title, "title=?", new String[] { "Daily" });
		assertTrue(sync());
		assertEquals(asList("Marker"), rows("events", "title", "sync_data3=?", "/alice/work/weekly.ics"));
	}


	@Test
	public void webcalCalendarGetsTheFeedReadOnly() throws Exception
	{
		radicale.mkcalendar("alice/feed/", "Feed", "#0000FF", "VEVENT");
		radicale.putEvent("alice/feed/a.ics", "a", "Fair", day(3, 8), day(3, 9));
		String feed = "webcal" + radicale.url.substring(4) + "alice/feed/";
		accounts.setUserData(account, "URL", feed);
		// The feed calendar is created up front, as a sync adapter, with owner access (700).
		String id = Long.toString(insert("calendars", true, "_sync_id", feed, "name", "Feed", "calendar_access_level", 700));

		assertTrue(sync());
		assertEquals(asList(id + "|Fair"), rows("events", "calendar_id,title", null));
		// After the sync the feed calendar holds the server's event and is read-only, at access
		// level 200.
		assertEquals(asList("200"), rows("calendars", "calendar_access_level", null));
	}


	@Test
	public void pushRegistersTheCalendarTopic() throws Exception
	{
		try (PushDavServer server = new PushDavServer("alice", "secret"))
		{
			PushMessaging.setToken("device-token");
			accounts.setUserData(account, "URL", server.url("/"));
			// Push is switched on through user data, and a recent collection-sync time is stored.
			accounts.setUserData(account, "enable_push", "true");
			accounts.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
			// A calendar whose _sync_id is the caldav form of the push server's collection URL;
			// its topic must appear in the server's first subscription.
			insert("calendars", true, "_sync_id", "caldav" + server.url(PushDavServer.COLLECTION).substring(4), "name", "Push");

			assertTrue(sync());
			assertEquals(asList(PushDavServer.TOPIC), server.subscriptions.get(0).topics);
		}
		finally
		{
			// Cleared even when an assertion fails, so no token carries over into other tests.
			PushMessaging.setToken(null);
		}
	}


	@Test
	public void pendingOperationsStayWhenTheServerRefusesThem() throws Exception
	{
		try (PushDavServer server = new PushDavServer("alice", "secret"))
		{
			accounts.setUserData(account, "URL", server.url("/"));
			accounts.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
			SyncBundle pending = new SyncBundle();
			pending.put(SyncKeys.PENDING_OPERATIONS, "{DAV:}displayname=Office");
			ContentValues row = new ContentValues();
			row.put("_sync_id", "caldav" + server.url(PushDavServer.COLLECTION).substring(4));
			// A rename waiting in cal_sync10 for a collection on the push server.
			row.put("cal_sync10", pending.toBlob(BundleKeys.KEY, true));
			resolver.insert(uri("calendars", true), row);

			// no PROPPATCH there: the rename waits for a later sync
			assertTrue(sync("org.dmfs.SYNC_PENDING_OPERATIONS"));
			// doSync still returns true, and the calendar keeps its cal_sync10 blob.
			assertEquals(1, rows("calendars", "_id", "cal_sync10 is not null").size());
		}
	}


	@Test
	public void onPerformSyncStopsAtAnInvalidDeviceThenAtTheTrial() throws Exception
	{
		// No sync adapter types are registered with the shadow resolver.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// A local socket with a backlog of 1 that is never answered; it only detects whether the
		// adapter connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			accounts.setUserData(account, "URL", "http://127.0.0.1:" + server.getLocalPort() + "/");
			// An unknown build fingerprint: onPerformSync posts one notification and stops.
			ShadowBuild.setFingerprint("unknown");
			adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
			assertEquals(1, shadowOf(notifications).size());

			// A plausible fingerprint passes the device check; the sync then stops at the trial
			// without posting another notification.
			ShadowBuild.setFingerprint("vendor/device/1:15/A/1:user/release-keys");
			adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
			assertEquals(1, shadowOf(notifications).size());
			// Waits up to 300 ms for a connection; a timeout shows that no request was made.
			server.setSoTimeout(300);
			try
			{
				server.accept();
				fail("a request was made");
			}
			catch (SocketTimeoutException e)
			{
				// no request
			}
		}
		// Neither run created any calendar.
		assertFalse(rows("calendars", "_id", null).size() > 0);
	}
}
