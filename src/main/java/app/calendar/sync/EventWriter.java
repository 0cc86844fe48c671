/*
 * Converts one iCalendar object into queued provider operations. Each VEVENT is first turned into
 * event-row values. The main row is then inserted, or it updates the old event after older
 * exceptions and child rows are deleted. Finally, reminders, attendees and extended properties are
 * inserted for the main row and for each exception. Child rows and exceptions reach a newly
 * inserted main row through back references to its position in the batch, so the order of queued
 * operations matters.
 */
package app.calendar.sync;

import static android.provider.CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
import static android.provider.CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
import static android.provider.CalendarContract.Attendees.TYPE_REQUIRED;
import static android.provider.CalendarContract.Attendees.TYPE_RESOURCE;
import static android.provider.CalendarContract.Events.STATUS_CONFIRMED;
import static android.provider.CalendarContract.Reminders.METHOD_ALERT;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.net.Uri;
import android.text.format.DateUtils;

import app.calendar.batch.CalendarBatch;
import app.calendar.data.events.EventHelper;
import app.core.logging.Logger;
import caldav.ical.ComponentBase;
import compat.calendar.provider.CalendarContract;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.icalendar.VCalendar;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * Writes one server resource (a VCalendar with a master VEVENT and its exceptions) into the calendar provider as operations
 * queued in a batch: the event rows with their attendees, reminders (from VALARMs) and extended properties. The master row
 * holds the resource's sync id in "_sync_id", every row in EventColumns._SYNC_ID, exceptions name it as original_sync_id.
 */
public class EventWriter
{
	private static final String TAG = "org.dmfs.calendar.EventWriter";

	private final long oldEventId;
	private final CalendarBatch batch;
	private final Uri events;
	private final Uri attendees;
	private final Uri reminders;
	private final Uri properties;


	/**
	 * @param oldEventId
	 *            the local master row of the resource, or -1 for a new one.
	 */
	public EventWriter(String accountName, String accountType, long oldEventId, CalendarBatch batch)
	{
		this.oldEventId = oldEventId;
		this.batch = batch;
		events = EventHelper.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName, accountType);
		attendees = EventHelper.asSyncAdapter(CalendarContract.Attendees.CONTENT_URI, accountName, accountType);
		reminders = EventHelper.asSyncAdapter(CalendarContract.Reminders.CONTENT_URI, accountName, accountType);
		properties = EventHelper.asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, accountName, accountType);
	}


	/**
	 * Queues the operations that make the local rows of the resource equal to the given calendar object (stored under the
	 * resource's sync id, its URL, with its ETag): the master is inserted
	 * into calendarId or updates the old event, earlier exceptions are replaced. Returns false, queueing nothing, when the
	 * object holds no VEVENT that can be stored.
	 */
	public boolean write(long calendarId, String syncId, String etag, VCalendar calendar)
	{
		List<ComponentBase> all = new ArrayList<ComponentBase>();
		ComponentBase master = null;
		for (ComponentBase e : calendar.getSubComponents("VEVENT"))
		{
			// The first VEVENT without a RECURRENCE-ID is the master; all others count as its
			// exceptions.
			if (master == null && e.getProperty("RECURRENCE-ID") == null)
			{
				master = e;
			}
		}
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (ComponentBase e : calendar.getSubComponents("VEVENT"))
		{
			try
			{
				// Without a master, the first component that converts becomes the main row. all
				// and rows stay aligned because both grow only on success.
				rows.add(values(calendarId, syncId, etag, e, master, master != null ? e == master : all.isEmpty()));
				all.add(e);
			}
			catch (RuntimeException ex)
			{
				// no or unreadable DTSTART, DTEND, DURATION or TRIGGER
				broken(e);
				// An unstorable master abandons the whole resource, while an unstorable exception
				// is only left out.
				if (e == master)
				{
					return false;
				}
			}
		}
		if (all.isEmpty())
		{
			return false;
		}
		ComponentBase main = master != null ? master : all.get(0);
		// Recorded before the first add, this is the main row's insert position for back
		// references. With an old event id it goes unused, because references then take the id
		// itself.
		int index = batch.size();
		if (oldEventId >= 0)
		{
			// Removes every other row with the resource's sync id or with the old event as
			// original, so earlier exceptions are deleted. It is queued before the new exceptions,
			// which carry the same sync id, so those survive.
			batch.add(ContentProviderOperation.newDelete(events).withSelection(
				"(" + CalendarContract.EventColumns._SYNC_ID + "=? or " + CalendarContract.Events.ORIGINAL_ID + "=?) and _id!=?",
				new String[] { syncId, Long.toString(oldEventId), Long.toString(oldEventId) }).build());
			String[] id = { Long.toString(oldEventId) };
			batch.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(events, id[0])).withValues(rows.get(all.indexOf(main))).build());
			// The old event's attendees, reminders and extended properties are cleared, so that
			// children re-inserts them from the new object.
			batch.add(ContentProviderOperation.newDelete(attendees).withSelection("event_id=?", id).build());
			batch.add(ContentProviderOperation.newDelete(reminders).withSelection("event_id=?", id).build());
			batch.add(ContentProviderOperation.newDelete(properties).withSelection("event_id=?", id).build());
		}
		else
		{
			batch.add(ContentProviderOperation.newInsert(events).withValues(rows.get(all.indexOf(main))).build());
		}
		children(main, master, oldEventId, index);
		for (int i = 0; i < all.size(); ++i)
		{
			ComponentBase e = all.get(i);
			if (e != main)
			{
				int exceptionIndex = batch.size();
				Builder b = ContentProviderOperation.newInsert(events).withValues(rows.get(i));
				// Exceptions point at their master through ORIGINAL_ID only when there is a
				// master.
				batch.add((master == null ? b : ref(b, CalendarContract.Events.ORIGINAL_ID, oldEventId, index)).build());
				children(e, master, -1, exceptionIndex);
			}
		}
		return true;
	}


	/**
	 * Queues the removal of the old event with its exceptions.
	 */
	public void delete()
	{
		String id = Long.toString(oldEventId);
		// Selects the old event and every row that names it as original.
		batch.add(ContentProviderOperation.newDelete(events).withSelection("_id=? or " + CalendarContract.Events.ORIGINAL_ID + "=?", new String[] { id, id })
			.build());
	}


	private void broken(ComponentBase event)
	{
		String text = "skipping event that cannot be stored: " + event.getValue("UID");
		// reportBrokenEvents decides between a warning that includes the event text and a debug
		// line with only its UID.
		if (EventHelper.reportBrokenEvents)
		{
			Logger.warn(TAG, text + "\n" + event);
		}
		else
		{
			Logger.debug(TAG, text);
		}
	}


	private static Builder ref(Builder b, String column, long id, int index)
	{
		// Example: a new master queued at index 3 gives its reminders an event_id taken from
		// result 3, which is the inserted row's id.
		return id >= 0 ? b.withValue(column, id) : b.withValueBackReference(column, index);
	}


	private static Set<String> mapped(ComponentBase e, ComponentBase master)
	{
		Set<String> mapped = new HashSet<String>(EventHelper.MAPPED);
		if (EventHelper.syncAttendees)
		{
			mapped.add("ORGANIZER");
			mapped.add("ATTENDEE");
		}
		if (master != null && e != master)
		{
			// An exception's RECURRENCE-ID lives in originalInstanceTime, while a main row without
			// a master keeps it as an extended property.
			mapped.add("RECURRENCE-ID");
		}
		return mapped;
	}


	private ContentValues values(long calendarId, String syncId, String etag, ComponentBase e, ComponentBase master, boolean main)
	{
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendarId);
		// Only the main row gets _sync_id. Every row gets the resource's sync id, UID and ETag,
		// and is marked not dirty.
		v.put("_sync_id", main ? syncId : null);
		v.put(CalendarContract.EventColumns._SYNC_ID, syncId);
		v.put(CalendarContract.EventColumns.SYNC_DATA1, e.getValue("UID"));
		v.put("sync_data2", etag);
		v.put("dirty", 0);
		v.put("title", e.getText("SUMMARY"));
		v.put("description", e.getText("DESCRIPTION"));
		v.put("eventLocation", e.getText("LOCATION"));

		boolean allDay = e.isDate("DTSTART");
		long start = e.getMillis("DTSTART");
		// All-day events are stored in UTC. A DTSTART without a zone falls back to the device's
		// default zone below.
		String tz = allDay ? "UTC" : ComponentBase.zoneOf(e.getProperty("DTSTART"));
		// The end is DTEND, else start plus DURATION, else one day after an all-day start, else
		// the start itself.
		long end = e.getProperty("DTEND") != null ? e.getMillis("DTEND") : e.getProperty("DURATION") != null ? start
			+ ComponentBase.durationMillis(e.getValue("DURATION")) : start + (allDay ? DateUtils.DAY_IN_MILLIS : 0);
		boolean recurring = e.getProperty("RRULE") != null || e.getProperty("RDATE") != null;
		v.put("dtstart", start);
		v.put("allDay", allDay ? 1 : 0);
		v.put("eventTimezone", tz != null ? tz : ZoneId.systemDefault().getId());
		// Recurring rows store a duration instead of dtend, as the calendar provider expects. For
		// example, a recurring event from 10:00 to 11:00 gets a one-hour duration text and a null
		// dtend.
		v.put("dtend", recurring ? null : end);
		v.put("duration", recurring ? ComponentBase.formatDuration(end - start, allDay) : null);
		v.put("rrule", e.getValue("RRULE"));
		v.put("exrule", e.getValue("EXRULE"));
		v.put("rdate", EventHelper.joinDates(e.getProperties("RDATE")));
		v.put("exdate", EventHelper.joinDates(e.getProperties("EXDATE")));

		int status = EventHelper.STATUS.indexOf(e.getValue("STATUS"));
		// Example: CONFIRMED is index 1 in STATUS. A missing STATUS gives null, or
		// STATUS_CONFIRMED when fixEventState is on.
		v.put(CalendarContract.EventColumns.STATUS, status >= 0 ? Integer.valueOf(status) : EventHelper.fixEventState ? Integer.valueOf(STATUS_CONFIRMED) : null);
		v.put("organizer", EventHelper.email(e.getValue("ORGANIZER")));
		v.put("hasAttendeeData", EventHelper.syncAttendees && (e.getProperty("ORGANIZER") != null || e.getProperty("ATTENDEE") != null) ? 1 : 0);
		// hasAlarm reflects whether any VALARM would produce a reminder row under the current
		// switches.
		v.put("hasAlarm", reminderValues(e, start, end).isEmpty() ? 0 : 1);

		boolean exception = master != null && e != master;
		v.put(CalendarContract.Events.ORIGINAL_SYNC_ID, exception ? syncId : null);
		v.put("originalInstanceTime", exception ? e.getMillis("RECURRENCE-ID") : null);
		v.put("originalAllDay", exception ? Integer.valueOf(e.isDate("RECURRENCE-ID") ? 1 : 0) : null);
		// The main row's ORIGINAL_ID is set to null, so an update clears any earlier value.
		if (main)
		{
			v.putNull(CalendarContract.Events.ORIGINAL_ID);
		}
		if (EventHelper.supportsAttachments)
		{
			Property attach = e.getProperty("ATTACH");
			// Only an ATTACH without ENCODING, a link rather than inline data, is exposed, and
			// only the first one.
			boolean link = attach != null && attach.getParam("ENCODING") == null;
			v.put("customAppPackage", link ? EventHelper.APP_PACKAGE : null);
			v.put("customAppUri", link ? attach.value : null);
		}
		return v;
	}


	private static List<ContentValues> reminderValues(ComponentBase e, long start, long end)
	{
		List<ContentValues> result = new ArrayList<ContentValues>();
		for (ComponentBase alarm : e.getSubComponents("VALARM"))
		{
			Property trigger = alarm.getProperty("TRIGGER");
			// Alarms without a TRIGGER are skipped. X-APPLE-DEFAULT-ALARM alarms are also skipped
			// unless addAppleDefaultAlarm is set.
			if (trigger == null || "TRUE".equalsIgnoreCase(alarm.getValue("X-APPLE-DEFAULT-ALARM")) && !EventHelper.addAppleDefaultAlarm)
			{
				continue;
			}
			// A DATE-TIME trigger is read as an absolute time with no zone. A duration trigger is
			// added to the end when RELATED=END, otherwise to the start.
			long at = "DATE-TIME".equals(trigger.getParam("VALUE")) ? ComponentBase.toMillis(trigger.value, null)
				: ("END".equals(trigger.getParam("RELATED")) ? end : start) + ComponentBase.durationMillis(trigger.value);
			// Example: TRIGGER -PT15M related to the start gives at = start minus 15 minutes, and
			// minutes 15. A trigger after the start gives a negative value.
			long minutes = (start - at) / DateUtils.MINUTE_IN_MILLIS;
			if (minutes == 0 && EventHelper.removeZeroAlarms)
			{
				continue;
			}
			ContentValues v = new ContentValues();
			v.put("minutes", minutes);
			int method = EventHelper.ACTION.indexOf(alarm.getValue("ACTION"));
			// DISPLAY, EMAIL and AUDIO map to codes 1, 2 and 4 by their position. Unknown or
			// missing actions become METHOD_ALERT.
			v.put("method", method > 0 ? method : METHOD_ALERT);
			result.add(v);
		}
		return result;
	}


	private void children(ComponentBase e, ComponentBase master, long eventId, int index)
	{
		long start = e.getMillis("DTSTART");
		// Without DTEND or DURATION the end stays at the start, also for all-day events.
		long end = start;
		if (e.getProperty("DTEND") != null)
		{
			end = e.getMillis("DTEND");
		}
		else if (e.getProperty("DURATION") != null)
		{
			end += ComponentBase.durationMillis(e.getValue("DURATION"));
		}
		for (ContentValues v : reminderValues(e, start, end))
		{
			batch.add(ref(ContentProviderOperation.newInsert(reminders).withValues(v), "event_id", eventId, index).build());
		}
		Set<String> mapped = mapped(e, master);
		String organizer = EventHelper.email(e.getValue("ORGANIZER"));
		for (Property p : e.properties)
		{
			Builder b;
			if (p.name.equals("ATTENDEE") && mapped.contains("ATTENDEE"))
			{
				// An attendee whose email equals the organizer's, ignoring case, is marked as the
				// organizer.
				String email = EventHelper.email(p.value);
				String cutype = p.getParam("CUTYPE");
				int role = EventHelper.ROLE.indexOf(p.getParam("ROLE"));
				// The status is the PARTSTAT position, or 0 when unknown. The type is resource for
				// CUTYPE RESOURCE or ROOM, else the ROLE position, else required.
				b = ContentProviderOperation.newInsert(attendees).withValue("attendeeEmail", email).withValue("attendeeName", p.getParam("CN"))
					.withValue("attendeeRelationship", email.equalsIgnoreCase(organizer) ? RELATIONSHIP_ORGANIZER : RELATIONSHIP_ATTENDEE)
					.withValue("attendeeStatus", Math.max(0, EventHelper.PARTSTAT.indexOf(p.getParam("PARTSTAT"))))
					.withValue("attendeeType", "RESOURCE".equals(cutype) || "ROOM".equals(cutype) ? TYPE_RESOURCE : role >= 0 ? role : TYPE_REQUIRED);
			}
			else if (!mapped.contains(p.name))
			{
				// Properties without a column of their own are kept as their content line under
				// EventHelper.PROPERTY. This includes ORGANIZER and ATTENDEE when attendees are
				// not synced.
				b = ContentProviderOperation.newInsert(properties).withValue("name", EventHelper.PROPERTY).withValue("value", p.toString());
			}
			else
			{
				continue;
			}
			batch.add(ref(b, "event_id", eventId, index).build());
		}
	}
}
