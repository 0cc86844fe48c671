/*
 * Gathers every local row of one server resource into a list without duplicates: the event asked
 * for, its master when only the master's local id is known, and all rows sharing the resource's
 * sync id. Each row becomes a VEVENT as it is read. UID, DTSTAMP, the recurrence id, attendees,
 * alarms and extra properties are added afterwards, when the VCalendar is built with the master
 * first. commit acts on the rows of the most recent read and then empties them.
 */
package app.calendar.sync;

import static android.provider.CalendarContract.Attendees.TYPE_RESOURCE;
import static android.provider.CalendarContract.Reminders.METHOD_ALARM;
import static android.provider.CalendarContract.Reminders.METHOD_EMAIL;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.net.Uri;

import app.calendar.batch.CalendarBatch;
import app.calendar.data.events.EventHelper;
import caldav.ical.ComponentBase;
import compat.calendar.provider.CalendarContract;
import org.dmfs.mimedir.Property;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


/**
 * Reads a local event as the server resource it belongs to: a VCalendar with the master VEVENT and its exceptions, with
 * attendees, VALARMs from the reminders and the properties kept as extended properties. After the upload, {@link #commit}
 * queues the rows' new sync state into the batch.
 */
public class EventReader
{
	/**
	 * A negative calendarId accepts rows of any calendar; otherwise addRow skips rows of other
	 * calendars.
	 */
	private final long calendarId;
	/**
	 * The UID for a resource whose master has none; when this is null, read picks a random UUID.
	 */
	private final String uid;
	private final long lastSyncTime;
	private final CalendarBatch batch;
	private final Uri events;
	private final List<Row> rows = new ArrayList<Row>();
	/**
	 * The first row with neither an original id nor an original sync id. Null after a read means
	 * the resource has no master row.
	 */
	private Row master;

	private final EventRowHandler handler = new EventRowHandler()
	{
		@Override
		public void handleEvent(Cursor c)
		{
			addRow(c);
		}


		@Override
		public void handleEventSyncRow(Cursor c)
		{
			// The rows this handler receives must carry the full event projection that addRow
			// reads.
			throw new UnsupportedOperationException("EventReader reads rows of the event projection only");
		}
	};

	private static class Row
	{
		long id;
		Long originalId;
		String originalSyncId;
		String resourceId;
		String uid;
		String timezone;
		Long originalTime;
		boolean originalAllDay;
		boolean deleted;
		boolean hasAttendeeData;
		String organizer;
		String title;
		VEvent event = new VEvent();
	}


	/**
	 * Reads events of the given calendar; a new event gets a random UID.
	 */
	public EventReader(String accountName, String accountType, long calendarId, long lastSyncTime, CalendarBatch batch)
	{
		this(accountName, accountType, calendarId, null, lastSyncTime, batch);
	}


	/**
	 * Reads events of any calendar of the account; a new event gets the given UID.
	 */
	public EventReader(String accountName, String accountType, String uid, long lastSyncTime, CalendarBatch batch)
	{
		this(accountName, accountType, -1, uid, lastSyncTime, batch);
	}


	private EventReader(String accountName, String accountType, long calendarId, String uid, long lastSyncTime, CalendarBatch batch)
	{
		this.calendarId = calendarId;
		this.uid = uid;
		this.lastSyncTime = lastSyncTime;
		this.batch = batch;
		events = EventHelper.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName, accountType);
	}


	/**
	 * Returns the resource of the event eventId (the event may be its master or an exception), or null if there is no such event
	 * or its master is deleted (the resource is to be deleted on the server).
	 */
	public VCalendar read(CalendarBatchStore store, long eventId)
	{
		rows.clear();
		master = null;
		store.readEventById(eventId, handler);
		if (rows.isEmpty())
		{
			return null;
		}
		Row first = rows.get(0);
		// An exception that has not been uploaded yet holds only its master's local id, so the
		// master is read by id to learn the resource's sync id.
		if (first.originalId != null && first.originalSyncId == null)
		{
			store.readEventById(first.originalId, handler);
		}
		String resource = first.originalSyncId;
		for (Row r : rows)
		{
			// The last row carrying its own sync id wins. If no row has one, the first row's
			// original sync id stays.
			resource = r.resourceId != null ? r.resourceId : resource;
		}
		if (resource != null)
		{
			// Pulls in the master and all other exceptions stored under that sync id; addRow skips
			// rows that were already read.
			store.readEventBySyncId(resource, handler);
		}
		for (Row r : rows)
		{
			if (master == null && r.originalId == null && r.originalSyncId == null)
			{
				master = r;
			}
		}
		if (master == null || master.deleted)
		{
			// Null tells the caller that the resource is gone on the local side, either because
			// the master row is missing or because it is flagged deleted.
			return null;
		}
		// The UID comes from the master's stored sync_data1, then the constructor's uid, then a
		// fresh random one. All rows of the resource share it.
		String resourceUid = master.uid != null ? master.uid : uid != null ? uid : UUID.randomUUID().toString();
		VCalendar calendar = VCalendar.create();
		for (Row r : rows)
		{
			if (r.deleted)
			{
				// Deleted exceptions are left out of the upload but stay in rows, so commit still
				// removes them.
				continue;
			}
			complete(store, r, resourceUid);
			// Index 0 places the master first, whatever order the rows arrived in.
			calendar.components.add(r == master ? 0 : calendar.components.size(), r.event);
		}
		return calendar;
	}


	/**
	 * Queues, after the resource was stored on the server, the new sync state of the rows read last: sync ids, UID, ETag (null if
	 * unknown), not dirty; rows deleted locally (all of them if the master was) are removed.
	 */
	public void commit(String syncId, String etag)
	{
		for (Row r : rows)
		{
			Uri uri = Uri.withAppendedPath(events, Long.toString(r.id));
			// After a deleted master, every row is removed; otherwise only rows flagged deleted
			// are removed.
			if (r.deleted || master == null || master.deleted)
			{
				batch.add(ContentProviderOperation.newDelete(uri).build());
				continue;
			}
			Builder b = ContentProviderOperation.newUpdate(uri).withValue(CalendarContract.EventColumns._SYNC_ID, syncId)
				.withValue(CalendarContract.EventColumns.SYNC_DATA1, r.event.getValue("UID")).withValue("sync_data2", etag).withValue("dirty", 0);
			// The master also gets _sync_id, and an exception with an original instance time gets
			// ORIGINAL_SYNC_ID. Exceptions that were linked only by local id before the upload are
			// thereby linked by sync id.
			batch.add((r == master ? b.withValue("_sync_id", syncId) : r.originalTime != null ? b.withValue(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId) : b)
				.build());
		}
		rows.clear();
	}


	private static String s(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? null : c.getString(i);
	}


	private static Long l(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? null : c.getLong(i);
	}


	private void addRow(Cursor c)
	{
		// One event can be reached by id and again by sync id; only the first copy is kept.
		long id = c.getLong(c.getColumnIndex("_id"));
		for (Row r : rows)
		{
			if (r.id == id)
			{
				return;
			}
		}
		if (calendarId >= 0 && calendarId != l(c, "calendar_id"))
		{
			return;
		}
		Row r = new Row();
		r.id = id;
		r.originalId = l(c, CalendarContract.Events.ORIGINAL_ID);
		r.originalSyncId = s(c, CalendarContract.Events.ORIGINAL_SYNC_ID);
		r.resourceId = s(c, CalendarContract.EventColumns._SYNC_ID);
		r.uid = s(c, CalendarContract.EventColumns.SYNC_DATA1);
		r.timezone = s(c, "eventTimezone");
		r.originalTime = l(c, "originalInstanceTime");
		// These flags count as set only when the column holds exactly 1, so a null column means
		// false.
		r.originalAllDay = Long.valueOf(1).equals(l(c, "originalAllDay"));
		r.deleted = Long.valueOf(1).equals(l(c, "deleted"));
		r.hasAttendeeData = Long.valueOf(1).equals(l(c, "hasAttendeeData"));
		r.organizer = s(c, "organizer");
		r.title = s(c, "title");

		VEvent e = r.event;
		boolean allDay = Long.valueOf(1).equals(l(c, "allDay"));
		long start = l(c, "dtstart");
		String tz = allDay ? null : r.timezone;
		e.setDateTime("DTSTART", start, tz, allDay);
		String duration = s(c, "duration");
		// When enforceDtend is set, a duration becomes DTEND at start plus the duration; otherwise
		// it becomes a DURATION property. A row with only dtend keeps DTEND.
		if (duration != null && EventHelper.enforceDtend)
		{
			e.setDateTime("DTEND", start + ComponentBase.durationMillis(duration), tz, allDay);
		}
		else if (duration != null)
		{
			e.setValue("DURATION", duration);
		}
		else if (l(c, "dtend") != null)
		{
			e.setDateTime("DTEND", l(c, "dtend"), tz, allDay);
		}
		e.setValue("RRULE", s(c, "rrule"));
		e.setValue("EXRULE", s(c, "exrule"));
		for (String name : new String[] { "RDATE", "EXDATE" })
		{
			String dates = s(c, name.toLowerCase());
			if (dates != null)
			{
				e.addProperty(EventHelper.splitDates(name, dates));
			}
		}
		e.setText("SUMMARY", r.title);
		e.setText("DESCRIPTION", s(c, "description"));
		e.setText("LOCATION", s(c, "eventLocation"));
		Long status = l(c, CalendarContract.EventColumns.STATUS);
		// Only provider codes 0 to 2 map to a STATUS keyword; other codes, or null, pass null for
		// STATUS.
		e.setValue("STATUS", status != null && status >= 0 && status < 3 ? EventHelper.STATUS.get(status.intValue()) : null);
		rows.add(r);
	}


	private void complete(CalendarBatchStore store, Row r, String resourceUid)
	{
		VEvent e = r.event;
		e.properties.add(0, new Property("UID", resourceUid));
		e.properties.add(1, new Property("DTSTAMP", ComponentBase.format(lastSyncTime > 0 ? lastSyncTime : System.currentTimeMillis(), null, false)));
		if (r.originalTime != null)
		{
			// The recurrence id is in the master's time zone unless the original instance was all
			// day.
			e.setDateTime("RECURRENCE-ID", r.originalTime, r.originalAllDay ? null : master.timezone, r.originalAllDay);
		}
		if (EventHelper.syncAttendees)
		{
			List<Property> attendees = new ArrayList<Property>();
			store.readAttendees(r.id, c -> attendees.add(attendee(c)));
			// ORGANIZER is written only when the row has attendee data or attendees were found.
			if (r.organizer != null && (r.hasAttendeeData || !attendees.isEmpty()))
			{
				e.setValue("ORGANIZER", "mailto:" + r.organizer);
			}
			e.properties.addAll(attendees);
		}
		store.readReminders(r.id, c -> {
			ComponentBase alarm = new ComponentBase("VALARM");
			long minutes = c.getLong(c.getColumnIndex("minutes"));
			int method = c.getInt(c.getColumnIndex("method"));
			// Email and alarm methods take their ACTION from EventHelper.ACTION by method code;
			// every other method becomes DISPLAY.
			alarm.setValue("ACTION", method == METHOD_EMAIL || method == METHOD_ALARM ? EventHelper.ACTION.get(method) : "DISPLAY");
			// Reminder minutes count back from the start. For example, 15 gives TRIGGER -PT15M,
			// and -5, meaning after the start, gives PT5M.
			alarm.setValue("TRIGGER", (minutes < 0 ? "PT" : "-PT") + Math.abs(minutes) + "M");
			alarm.setText("DESCRIPTION", r.title != null ? r.title : "Reminder");
			e.components.add(alarm);
		});
		store.readExtendedProperties(r.id, c -> {
			// Only extended properties named EventHelper.PROPERTY are parsed back into iCalendar
			// properties; others are ignored.
			Property p = EventHelper.PROPERTY.equals(s(c, "name")) ? Property.parse(s(c, "value")) : null;
			if (p != null)
			{
				e.addProperty(p);
			}
		});
	}


	private static Property attendee(Cursor c)
	{
		Property p = new Property("ATTENDEE", "mailto:" + s(c, "attendeeEmail"));
		if (s(c, "attendeeName") != null)
		{
			p.setParam("CN", s(c, "attendeeName"));
		}
		int type = c.getInt(c.getColumnIndex("attendeeType"));
		if (type == TYPE_RESOURCE)
		{
			p.setParam("CUTYPE", "RESOURCE");
		}
		else
		{
			p.setParam("ROLE", EventHelper.ROLE.get(Math.max(0, Math.min(2, type))));
		}
		int status = c.getInt(c.getColumnIndex("attendeeStatus"));
		// Status 0, the empty entry, and codes above 4 leave PARTSTAT out.
		if (status > 0 && status < 5)
		{
			p.setParam("PARTSTAT", EventHelper.PARTSTAT.get(status));
		}
		return p;
	}
}
