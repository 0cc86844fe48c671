/*
 * Robolectric tests of CalendarStore against a real calendar provider. Each test creates calendars
 * and events through the store, commits its queued batches and reads back through the store or the
 * raw ContentResolver; calendar, ical and write are the shared set-up steps. Local edits are made
 * without sync-adapter parameters, as a calendar app makes them, so the provider records them as
 * changes for the sync.
 */
package app.calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import app.calendar.batch.CalendarBatch;
import app.calendar.data.events.EventHelper;
import caldav.ical.ComponentBase;
import caldav.ical.ICalParser;
import caldav.ical.ICalReader;
import com.android.providers.calendar.CalendarProvider2;
import compat.calendar.provider.CalendarContract;
import org.dmfs.android.authorityservices.data.SyncBundle;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class CalendarStoreTest
{
	private static final String ACCOUNT = "me@example.com", TYPE = "org.dmfs.caldav.account";
	private ContentResolver resolver;
	private CalendarStore store;


	@Before
	public void setUp()
	{
		// Registers the calendar provider under its authority so the resolver calls below reach
		// it.
		Robolectric.setupContentProvider(CalendarProvider2.class, "com.android.calendar");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		store = new CalendarStore(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE);
		// The EventHelper switches are static, so they are reset before every test; testSwitches
		// turns them around and would otherwise leak into later tests.
		EventHelper.syncAttendees = true;
		EventHelper.removeZeroAlarms = EventHelper.addAppleDefaultAlarm = EventHelper.fixEventState = EventHelper.enforceDtend = false;
	}


	private CalendarStore.CalendarRecord calendar(String url) throws Exception
	{
		// insertCalendar only queues the insert; commitPendingBatches writes it, after which the
		// new row is found by its URL.
		store.insertCalendar("Work", url, 0xff112233, true, false);
		store.commitPendingBatches();
		for (CalendarStore.CalendarRecord r : store.readCalendars())
		{
			if (url.equals(r.url))
			{
				return r;
			}
		}
		throw new AssertionError(url);
	}


	private static VCalendar ical(String... lines) throws Exception
	{
		// Lines are joined with CRLF and wrapped in a VCALENDAR, so callers pass only the inner
		// lines.
		String text = "BEGIN:VCALENDAR\r\n" + String.join("\r\n", lines) + "\r\nEND:VCALENDAR\r\n";
		return (VCalendar) ICalReader.read(new ICalParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 93);
	}


	/** Writes a server resource as the sync does and returns its master row id. */
	private long write(long calendarId, long oldId, String syncId, VCalendar calendar)
	{
		CalendarBatch batch = new CalendarBatch(resolver, "com.android.calendar");
		// An oldId of -1 writes a new resource; this batch is committed here, separately from the
		// store's own pending batches.
		assertTrue(store.newEventWriter(oldId, batch).write(calendarId, syncId, "etag", calendar));
		assertTrue(batch.commit());
		Set<Long> ids = new HashSet<Long>();
		store.findEventIdInCalendar(calendarId, syncId, rows(ids));
		return ids.iterator().next();
	}


	private static EventRowHandler rows(Set<Long> ids)
	{
		return new EventRowHandler()
		{
			@Override
			public void handleEventSyncRow(Cursor c)
			{
				// Both callbacks record the row id, so the helper works with whichever one the
				// store calls.
				ids.add(c.getLong(c.getColumnIndex("_id")));
			}


			@Override
			public void handleEvent(Cursor c)
			{
				ids.add(c.getLong(c.getColumnIndex("_id")));
			}
		};
	}


	private static List<String> lines(ComponentBase c)
	{
		List<String> result = new ArrayList<String>();
		for (Property p : c.properties)
		{
			// DTSTAMP is left out and the rest sorted, so comparisons ignore property order.
			if (!p.name.equals("DTSTAMP"))
			{
				result.add(p.toString());
			}
		}
		result.sort(null);
		return result;
	}


	@Test
	public void testInsertCalendarThenReadCalendars() throws Exception
	{
		// A calendar of another account is inserted first; the expected count of one means
		// readCalendars does not list it.
		new CalendarStore(RuntimeEnvironment.getApplication(), "other", TYPE).insertCalendar("Other", "caldav://x/other/", 1, true, false);
		CalendarStore.CalendarRecord r = calendar("caldavs://example.com/cal/work/");
		assertEquals(1, store.readCalendars().length);
		assertEquals("Work", r.name);
		assertEquals(ACCOUNT, r.ownerAccount);
		assertEquals(0xff112233, r.color);
		assertTrue(r.visible);
		assertNull(r.syncId);
		// A new calendar is expected to have no sync id and an empty, not null, sync state.
		assertEquals("", r.syncState.toString());
	}


	@Test
	public void testCalendarSettersAfterCommit() throws Exception
	{
		long id = calendar("caldav://example.com/cal/a/").id;
		SyncBundle bundle = new SyncBundle();
		bundle.put("pending", "PUT a.ics");
		// All setters are queued and applied together by the single commit below; the read-back
		// then shows each value.
		store.setCalendarColor(id, 0xff445566);
		store.renameCalendar(id, "Home");
		store.setCalendarSyncId(id, "token-2", true);
		store.setCalendarSyncState(id, new SyncState("ctag-7"));
		store.setCalendarSyncEvents(id, bundle);
		store.setCalendarSyncEvents(id, false);
		store.setCalendarVisible(id, false);
		assertTrue(store.commitPendingBatches());
		CalendarStore.CalendarRecord r = store.readCalendars()[0];
		assertEquals(0xff445566, r.color);
		assertEquals("Home", r.name);
		assertEquals("token-2", r.syncId);
		assertEquals("ctag-7", r.syncState.toString());
		assertEquals("PUT a.ics", r.syncData.get("pending"));
		assertFalse(r.visible);
		// The display name is checked in the provider's own column too, together with the expected
		// access level.
		try (Cursor c = resolver.query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id), new String[] { "calendar_access_level",
			"calendar_displayName" }, null, null, null))
		{
			c.moveToFirst();
			assertEquals(200, c.getInt(0));
			assertEquals("Home", c.getString(1));
		}
	}


	@Test
	public void testPendingBatchesApplyInQueueOrder()
	{
		// Writing Calendars rows needs the sync-adapter flag plus account name and type in the
		// URI.
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
			.appendQueryParameter("account_name", ACCOUNT).appendQueryParameter("account_type", TYPE).build();
		List<String> queued = new ArrayList<String>(), applied = new ArrayList<String>();
		// A thousand inserts are queued through store.batch(); reading them back ordered by _id
		// must give the queue order, since _id grows with each insert.
		for (int i = 0; i < 1000; ++i)
		{
			queued.add("c" + i);
			store.batch().add(ContentProviderOperation.newInsert(calendars).withValue("name", "c" + i).build());
		}
		store.commitPendingBatches();
		try (Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] { "name" }, null, null, "_id"))
		{
			while (c.moveToNext())
			{
				applied.add(c.getString(0));
			}
		}
		assertEquals(queued, applied);
	}


	@Test
	public void testLocalChangesAndRanges() throws Exception
	{
		long cal = calendar("caldav://example.com/cal/b/").id;
		// Three synced events: one within the range set later, one after it, and an all-day one
		// further out.
		long inRange = write(cal, -1, "/cal/b/1.ics", ical("BEGIN:VEVENT", "UID:1", "DTSTART:20240301T100000Z", "DTEND:20240301T110000Z", "END:VEVENT"));
		long outOfRange = write(cal, -1, "/cal/b/2.ics", ical("BEGIN:VEVENT", "UID:2", "DTSTART:20240501T100000Z", "END:VEVENT"));
		long deleted = write(cal, -1, "/cal/b/3.ics", ical("BEGIN:VEVENT", "UID:3", "DTSTART;VALUE=DATE:20240601", "END:VEVENT"));
		assertFalse(store.hasDeletedEvents(cal));

		// the user adds an event and deletes a synced one, as a calendar app does (no sync-adapter parameters)
		ContentValues v = new ContentValues();
		// Only calendar and times are set; dtend lies 3,600,000 ms, one hour, after dtstart.
		v.put("calendar_id", cal);
		v.put("dtstart", 1709290800000L);
		v.put("dtend", 1709294400000L);
		long added = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, v));
		// Deleting without the sync-adapter flag only marks the row deleted, so the sync can still
		// send the deletion.
		resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deleted), null, null);

		assertTrue(store.hasDeletedEvents(cal));
		assertTrue(store.isEventDeleted("/cal/b/3.ics"));
		assertFalse(store.isEventDeleted("/cal/b/1.ics"));
		Set<Long> ids = new HashSet<Long>();
		Set<String> syncIds = new HashSet<String>();
		// The locally added event has no sync id and is expected by row id; the deleted synced one
		// is expected by its sync id.
		store.collectDeletedEvents(cal, null, ids, syncIds);
		assertEquals(Set.of(added), ids);
		assertEquals(Set.of("/cal/b/3.ics"), syncIds);

		Set<Long> all = new HashSet<Long>();
		store.loadCalendarEvents(cal, rows(all));
		assertEquals(Set.of(inRange, outOfRange, deleted, added), all);
		Time start = new Time("UTC"), end = new Time("UTC");
		// Time.set takes day, zero-based month and year, so the range spans one month that holds
		// the first event and the locally added one.
		start.set(1, 2, 2024);
		end.set(1, 3, 2024);
		store.setRange(start, end);
		Set<Long> ranged = new HashSet<Long>();
		store.loadCalendarEvents(cal, rows(ranged));
		// the deleted event lies outside the range but is still handled, so its deletion is synced
		assertEquals(Set.of(inRange, deleted, added), ranged);

		// the sync deletes it on the server, then locally
		EventReader reader = store.newEventReader(cal);
		// The deleted row is expected to read as null.
		assertNull(reader.read(store, deleted));
		reader.commit("/cal/b/3.ics", null);
		store.commitPendingBatches();
		// A fresh store, with no state from this one, confirms the deleted row is gone from the
		// provider after the commit.
		assertFalse(new CalendarStore(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE).isEventDeleted("/cal/b/3.ics"));
	}


	@Test
	public void testProviderColumnProbes()
	{
		assertTrue(store.hasMutatorsColumn());
		assertTrue(store.supportsCustomApps());
	}


	@Test
	public void testEventWriterThenEventReaderRoundTrip() throws Exception
	{
		long cal = calendar("caldav://example.com/cal/c/").id;
		// One recurring master with escaped text, attendees, categories, a custom parameter and an
		// alarm, plus an override of one instance under the same UID; the round trip must keep
		// every property except DTSTAMP.
		VCalendar server = ical("BEGIN:VEVENT", "UID:r1", "DTSTART;TZID=Europe/Berlin:20240304T090000", "DURATION:PT1H30M",
			"RRULE:FREQ=WEEKLY;COUNT=10", "EXDATE;TZID=Europe/Berlin:20240311T090000", "SUMMARY:Team\\, weekly\\; room 2", "DESCRIPTION:line1\\nline2",
			"LOCATION:Room 2", "STATUS:CONFIRMED", "ORGANIZER:mailto:boss@example.com",
			"ATTENDEE;CN=Boss;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED:mailto:boss@example.com", "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=TENTATIVE:mailto:me@example.com",
			"CATEGORIES:work,weekly", "X-CUSTOM;X-P=\"a:b\":v", "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT15M", "DESCRIPTION:Team\\, weekly\\; room 2", "END:VALARM",
			"END:VEVENT", "BEGIN:VEVENT", "UID:r1", "RECURRENCE-ID;TZID=Europe/Berlin:20240318T090000", "DTSTART;TZID=Europe/Berlin:20240318T100000",
			"DTEND;TZID=Europe/Berlin:20240318T110000", "SUMMARY:Moved", "STATUS:TENTATIVE", "END:VEVENT");
		long id = write(cal, -1, "/cal/c/r1.ics", server);
		List<String[]> attendees = new ArrayList<String[]>();
		store.readAttendees(id, c -> attendees.add(new String[] { c.getString(0), c.getString(2) }));
		assertEquals("boss@example.com", attendees.get(0)[0]);
		assertEquals("2", attendees.get(0)[1]);
		List<Integer> reminders = new ArrayList<Integer>();
		store.readReminders(id, c -> reminders.add(c.getInt(2)));
		// The alarm's TRIGGER of -PT15M is stored as a 15-minute reminder.
		assertEquals(List.of(15), reminders);

		EventReader reader = store.newEventReader(cal);
		VCalendar local = reader.read(store, id);
		assertEquals(2, local.components.size());
		for (int i = 0; i < 2; ++i)
		{
			assertEquals(lines((ComponentBase) server.components.get(i)), lines((ComponentBase) local.components.get(i)));
		}
		ComponentBase alarm = ((ComponentBase) local.components.get(0)).getSubComponents("VALARM").get(0);
		assertEquals(lines(((ComponentBase) server.components.get(0)).getSubComponents("VALARM").get(0)), lines(alarm));

		// the user moves the exception: the whole resource is read for upload, then marked as synced
		Set<Long> rowIds = new HashSet<Long>();
		store.readEventBySyncId("/cal/c/r1.ics", rows(rowIds));
		rowIds.remove(id);
		ContentValues v = new ContentValues();
		v.put("title", "Moved again");
		// Updated without the sync-adapter flag, as a calendar app would, so the row counts as
		// locally changed.
		resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowIds.iterator().next()), v, null, null);
		// hasDeletedEvents is expected to be true after a mere update too.
		assertTrue(store.hasDeletedEvents(cal));
		local = reader.read(store, rowIds.iterator().next());
		// Reading the override's row returns the whole resource, master first, so the new title is
		// in the second VEVENT.
		assertEquals("Moved again", local.getSubComponents("VEVENT").get(1).getText("SUMMARY"));
		// Committing with the new ETag marks the resource synced, so hasDeletedEvents turns false
		// again.
		reader.commit("/cal/c/r1.ics", "e2");
		store.commitPendingBatches();
		assertFalse(store.hasDeletedEvents(cal));

		// an update from the server replaces the exception
		write(cal, id, "/cal/c/r1.ics", ical("BEGIN:VEVENT", "UID:r1", "DTSTART:20240304T080000Z", "RRULE:FREQ=DAILY", "SUMMARY:New", "END:VEVENT"));
		local = store.newEventReader(cal).read(store, id);
		assertEquals(1, local.components.size());
		assertEquals("New", local.getSubComponents("VEVENT").get(0).getText("SUMMARY"));
	}


	@Test
	public void testSwitches() throws Exception
	{
		long cal = calendar("caldav://example.com/cal/d/").id;
		EventHelper.syncAttendees = false;
		EventHelper.removeZeroAlarms = EventHelper.addAppleDefaultAlarm = EventHelper.fixEventState = EventHelper.enforceDtend = true;
		// The audio alarm fires one hour before an end that lies one hour after the start, so at
		// the start itself, a zero-minute reminder; the display alarm's absolute trigger lies 30
		// minutes before DTSTART.
		long id = write(cal, -1, "/cal/d/1.ics", ical("BEGIN:VEVENT", "UID:s", "DTSTART:20240304T080000Z", "RRULE:FREQ=DAILY", "DURATION:PT1H",
			"ATTENDEE:mailto:a@example.com", "BEGIN:VALARM", "ACTION:AUDIO", "TRIGGER;RELATED=END:-PT1H", "END:VALARM", "BEGIN:VALARM", "ACTION:DISPLAY",
			"TRIGGER;VALUE=DATE-TIME:20240304T073000Z", "X-APPLE-DEFAULT-ALARM:TRUE", "END:VALARM", "END:VEVENT"));
		List<Integer> reminders = new ArrayList<Integer>();
		store.readReminders(id, c -> reminders.add(c.getInt(2)));
		// Only the 30-minute reminder is expected, so the zero-minute one is dropped.
		assertEquals(List.of(30), reminders);
		// With syncAttendees off, no attendee row may be written.
		store.readAttendees(id, c -> {
			throw new AssertionError("attendee row written");
		});
		ComponentBase event = store.newEventReader(cal).read(store, id).getSubComponents("VEVENT").get(0);
		// STATUS is expected as CONFIRMED though the server sent none, and DURATION to be replaced
		// by a DTEND one hour after DTSTART.
		assertEquals("CONFIRMED", event.getValue("STATUS"));
		assertEquals("20240304T090000Z", event.getValue("DTEND"));
		assertNull(event.getProperty("DURATION"));
		// The attendee still comes back in the read event although no attendee row exists.
		assertEquals("mailto:a@example.com", event.getValue("ATTENDEE"));
	}
}
