/*
 * Lets the item sync reach the local calendar store without handling cursors itself. Writers
 * receive the shared CalendarBatch to queue into, and the read methods push each matching row to a
 * callback. EventReader's handler accepts rows only through handleEvent.
 */
package app.calendar.sync;

import app.calendar.batch.CalendarBatch;


/**
 * The local calendar store as the item sync sees it: row readers and the factories of event and calendar readers/writers.
 */
public interface CalendarBatchStore
{
	EventWriter newEventWriter(long oldEventId, CalendarBatch batch);

	EventReader newEventReader(long calendarId);

	EventReader newEventReaderByUid(String uid);

	CalendarWriter newCalendarWriter(long oldCalendarId, CalendarBatch batch);

	boolean readEventById(long eventId, EventRowHandler handler);

	boolean readEventBySyncId(String syncId, EventRowHandler handler);

	void readAttendees(long eventId, AttendeeReader reader);

	void readReminders(long eventId, ReminderReader reader);

	void readExtendedProperties(long eventId, ExtendedPropertyReader reader);

	boolean isEventDeleted(String serverId);
}
