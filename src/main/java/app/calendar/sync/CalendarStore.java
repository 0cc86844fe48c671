/*
 * Wraps the platform calendar content provider for one account, acting as its sync adapter: reads
 * calendars, events, attendees, reminders and extended properties, and hands each cursor row to
 * caller-supplied handler or reader callbacks before closing the cursor. Writes are not applied at
 * once but queued as ContentProviderOperations in CalendarBatch objects; once the current batch
 * holds more than 100 operations it is moved to a pending set, and commitPendingBatches applies
 * the pending batches in order and then the current one. Shared state includes the optional time
 * range used by loadCalendarEvents, the last sync time given to every new EventReader, a lazily
 * built set of deleted or dirty sync ids, and a mutators flag probed once at construction that
 * picks the event projection. Event loading runs loadCalendarEvents, then collectDeletedEvents,
 * then syncCalendarEvents, which falls back to findEventIdBySyncId for sync ids it could not
 * match.
 */
package app.calendar.sync;

import static android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER;
import static android.provider.CalendarContract.Calendars.CAL_ACCESS_READ;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import app.calendar.batch.CalendarBatch;
import app.calendar.data.BundleKeys;
import app.calendar.data.events.EventHelper;
import app.core.logging.Logger;
import compat.calendar.provider.CalendarContract;
import org.dmfs.android.authorityservices.data.SyncBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class CalendarStore implements CalendarBatchStore
{
    private static final String LOG_TAG = "org.dmfs.calendar.CalendarManager";

    private static final EventHelper eventHelper = new EventHelper();

    /**
     * Full event projection handed to EventRowHandler.handleEvent; rows are read by column name,
     * so the order matters less than the set of names.
     */
    private static final String[] eventProjection =
            new String[] { CalendarContract.EventColumns._SYNC_ID, CalendarContract.CalendarColumns.ACCOUNT_TYPE, CalendarContract.EventColumns.SYNC_DATA1, "rrule", "lastDate",
                    "hasAlarm", "exrule", "rdate", CalendarContract.EventColumns.STATUS, "dtstart", "title", "_id", "hasAttendeeData", "_sync_id", "description",
                    CalendarContract.CalendarColumns.ACCOUNT_NAME, CalendarContract.Events.ORIGINAL_SYNC_ID, "calendar_id", "eventLocation", "dtend", "allDay", "organizer",
                    "originalAllDay", "deleted", "originalInstanceTime", CalendarContract.CalendarColumns.DIRTY, "duration", CalendarContract.Events.ORIGINAL_ID,
                    "selfAttendeeStatus", "exdate", "eventStatus", "eventTimezone", "sync_data2" };
    /**
     * For newer platforms add the mutators column to the projection.
     */
    private static final String[] eventProjectionWithMutators =
            new String[] { CalendarContract.EventColumns._SYNC_ID, CalendarContract.CalendarColumns.ACCOUNT_TYPE, CalendarContract.EventColumns.SYNC_DATA1, "rrule", "lastDate",
                    "hasAlarm", "exrule", "rdate", CalendarContract.EventColumns.STATUS, "dtstart", "title", "_id", "hasAttendeeData", "_sync_id", "description",
                    CalendarContract.CalendarColumns.ACCOUNT_NAME, CalendarContract.Events.ORIGINAL_SYNC_ID, "calendar_id", "eventLocation", "dtend", "allDay", "organizer",
                    "originalAllDay", "deleted", "originalInstanceTime", CalendarContract.CalendarColumns.DIRTY, "duration", CalendarContract.Events.ORIGINAL_ID,
                    "selfAttendeeStatus", "exdate", "eventStatus", "eventTimezone", "sync_data2", "mutators" };
    /**
     * The projection used when the mutators column is not supported.
     */
    private static final String[] defaultEventProjection = eventProjection;
    /**
     * readCalendars reads this projection by position (0 = id, 1 = url, 2 = calendar sync id, 3 =
     * sync_events, 4 = color, 5 = name, 7 = sync state, 8 = sync data blob, 9 = owner), so
     * inserting or reordering entries shifts every index there; index 6 (dirty) is fetched but not
     * read.
     */
    private static final String[] calendarProjection =
            new String[] { "_id", "_sync_id", CalendarContract.CalendarColumns.CALENDAR_SYNC_ID, "sync_events", CalendarContract.CalendarColumns.COLOR, "name",
                    CalendarContract.CalendarColumns.DIRTY, "cal_sync2", "cal_sync10", "ownerAccount" };
    /**
     * Reduced projection for the sync lookups; every row given to handleEventSyncRow carries only
     * these columns.
     */
    private static final String[] eventSyncProjection = new String[] { CalendarContract.EventColumns._SYNC_ID, "_id", "_sync_id", CalendarContract.Events.ORIGINAL_SYNC_ID,
            "calendar_id", "deleted", CalendarContract.CalendarColumns.DIRTY, "sync_data2" };
    private static final String[] attendeeProjection =
            new String[] { "attendeeEmail", "_id", "attendeeRelationship", "attendeeStatus", "attendeeType", "event_id",
                    "attendeeName" };
    private static final String[] reminderProjection = new String[] { "_id", "event_id", "minutes", "method" };
    private static final String[] customAppProjection = new String[] { "customAppPackage", "customAppUri" };

    private final Context context;
    private final ContentResolver resolver;
    private final String accountName;
    private final String accountType;

    private final Uri calendarsUri;
    private final Uri eventsUri;
    private final Uri remindersUri;
    private final Uri attendeesUri;
    /**
     * Batch that receives new operations; it is replaced by rotateBatch once it exceeds 100
     * operations.
     */
    private CalendarBatch batch;
    /**
     * rangeStart and rangeEnd stay null until setRange is called; loadCalendarEvents takes the
     * instance-range path only when both are non-null.
     */
    private Time rangeStart;
    private Time rangeEnd;
    /**
     * Defaults to 0 until setLastSyncTime is called; each EventReader receives the value current
     * at its creation.
     */
    private long lastSyncTime;
    /**
     * Linked set so that commitPendingBatches applies the rotated batches in the order they were
     * filled.
     */
    private Set<CalendarBatch> pendingBatches = new LinkedHashSet<CalendarBatch>();
    /**
     * null means not loaded yet; isEventDeleted fills it on first use and answers every later call
     * from it without querying again.
     */
    private Set<String> cachedSyncIds = null;
    /**
     * Sticky result of the commits; ORed with each batch result and only cleared by resetDirty.
     */
    private boolean dirty = false;
    /**
     * Probed once in the constructor, so the projection choice in the read methods does not cost a
     * query per call.
     */
    private final boolean supportsMutators;


    /**
     * Each URI carries the account name, account type and caller_is_syncadapter=true, so every
     * query and update through them runs as the sync adapter of this account.
     */
    public CalendarStore(Context context, String accountName, String accountType)
    {
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
        resolver = this.context.getContentResolver();

        // get all the Uris we need

        calendarsUri =
                CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_NAME, this.accountName)
                        .appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_TYPE, this.accountType)
                        .appendQueryParameter("caller_is_syncadapter", "true").build();
        eventsUri =
                CalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_NAME, this.accountName)
                        .appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_TYPE, this.accountType)
                        .appendQueryParameter("caller_is_syncadapter", "true").build();
        remindersUri =
                CalendarContract.Reminders.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_NAME, this.accountName)
                        .appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_TYPE, this.accountType)
                        .appendQueryParameter("caller_is_syncadapter", "true").build();
        attendeesUri =
                CalendarContract.Attendees.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_NAME, this.accountName)
                        .appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_TYPE, this.accountType)
                        .appendQueryParameter("caller_is_syncadapter", "true").build();

        // create the first batch
        batch = new CalendarBatch(resolver, "com.android.calendar");

        // Runs a provider query during construction; it must come after the URIs and resolver are
        // set because hasMutatorsColumn queries eventsUri.
        supportsMutators = hasMutatorsColumn();

    }


    /**
     * Rotates all the batches and ensures that there is always a batch with free capacity.
     * 
     * @return The current batch.
     */
    private CalendarBatch rotateBatch()
    {
        // Strictly greater than 100, so a batch is rotated once it holds 101 or more operations;
        // the setter methods below add to batch directly without this check, so a batch can grow
        // past 100 until the next rotation.
        if (batch.size() > 100)
        {
            // rotate the batches
            pendingBatches.add(batch);
            batch = new CalendarBatch(resolver, "com.android.calendar");
        }
        return batch;
    }


    /**
     * The current batch, rotated like a reader's: the batch to pass to writers so that their
     * operations are committed, in order, by commitPendingBatches.
     */
    public CalendarBatch batch()
    {
        // Delegates to rotateBatch so callers always receive a batch that was checked for size
        // before their operations are added.
        return rotateBatch();
    }


    @Override
    public EventWriter newEventWriter(long oldEventId, CalendarBatch tempBatch)
    {
        // Uses the batch supplied by the caller as is; no rotation happens here, unlike the reader
        // factories.
        return new EventWriter(accountName, accountType, oldEventId, tempBatch);
    }


    @Override
    public EventReader newEventReader(long calendarId)
    {
        // Rotates before creating the reader, so the reader's operations land in a batch with room
        // and are committed by commitPendingBatches.
        return new EventReader(accountName, accountType, calendarId, lastSyncTime, rotateBatch());
    }


    @Override
    public EventReader newEventReaderByUid(String uid)
    {
        // Same as newEventReader, but the reader is keyed by a UID instead of a calendar id.
        return new EventReader(accountName, accountType, uid, lastSyncTime, rotateBatch());
    }


    @Override
    public CalendarWriter newCalendarWriter(long oldCalendarId, CalendarBatch tempBatch)
    {
        // Like newEventWriter, the caller decides which batch collects the operations.
        return new CalendarWriter(accountName, accountType, oldCalendarId, tempBatch);
    }


    /**
     * Check for existing event by sync id in the given calendar.
     * 
     * @param oldCalendarId
     *            The id of the calendar to search.
     * @param serverId
     *            The sync id of the event.
     * @return The id of the last matching event or <code>null</code> if none was found.
     */
    public Long findEventIdInCalendar(long oldCalendarId, String serverId, EventRowHandler handler)
    {
        // The sync id goes in as a bound argument while the calendar id, a long, is concatenated
        // into the selection.
        Cursor c =
                resolver.query(eventsUri, eventSyncProjection, "_sync_id=? AND calendar_id=" + oldCalendarId,
                        new String[] { serverId }, null);
        if (c == null)
        {
            return null;
        }
        // Each matching row is passed to the handler, and eventId is overwritten per row, so with
        // several rows holding the same sync id the id of the last one is returned.
        Long eventId = null;
        try
        {
            while (c.moveToNext())
            {
                handler.handleEventSyncRow(c);
                eventId = c.getLong(c.getColumnIndex("_id"));
            }
            return eventId;
        }
        finally
        {
            c.close();
        }
    }


    @Override
    public boolean readEventById(long eventId, EventRowHandler handler)
    {
        // Picks the projection with the mutators column only when the probe at construction found
        // it.
        Cursor c =
                resolver
                        .query(eventsUri, supportsMutators ? eventProjectionWithMutators : defaultEventProjection, "_id=?", new String[] { Long.toString(eventId) }, null);
        if (c == null)
        {
            return false;
        }

        try
        {
            while (c.moveToNext())
            {
                handler.handleEvent(c);
            }
            // Returns true whenever a cursor came back, even if no row matched and the handler was
            // never called; false means only that the query returned null.
            return true;
        }
        finally
        {
            c.close();
        }
    }


    @Override
    public boolean readEventBySyncId(String syncId, EventRowHandler handler)
    {
        // Matches by sync id across all calendars of the account; every matching row goes to the
        // handler.
        Cursor c =
                resolver.query(eventsUri, supportsMutators ? eventProjectionWithMutators : defaultEventProjection, CalendarContract.EventColumns._SYNC_ID + "=?", new String[] { syncId },
                        null);
        if (c == null)
        {
            return false;
        }

        try
        {
            while (c.moveToNext())
            {
                handler.handleEvent(c);
            }
            // As in readEventById, true does not mean a row was found.
            return true;
        }
        finally
        {
            c.close();
        }
    }


    /**
     * Diagnostic only: logs whether the attendees view returns at least one row and changes no
     * state.
     */
    public void checkAttendeesTable()
    {
        Logger.debug(LOG_TAG, " ------ checking columns from attendees view, create at least one event on your device to make this work ------");
        Cursor c = resolver.query(attendeesUri, attendeeProjection, null, null, null);
        if (c == null)
        {
            return;
        }
        try
        {
            // Logs "ok" only when at least one attendee row exists, which is why the log line asks
            // for an event on the device.
            if (c.moveToFirst())
            {
                Logger.debug(LOG_TAG, "attendees table is ok");
            }
        }
        finally
        {
            c.close();
        }
        Logger.debug(LOG_TAG, " ------ done ------");
    }


    /**
     * Adds the events of the given calendar that are deleted or have no sync id to the given sets.
     * 
     * @param oldCalendarId
     * @param deletedIds
     *            Receives the ids of matching events without a sync id.
     * @param deletedSyncIds
     *            Receives the sync ids of the other matching events.
     */
    public void collectDeletedEvents(long oldCalendarId, EventRowHandler eventRowHandler, Set<Long> deletedIds, Set<String> deletedSyncIds)
    {
        // where and selection are kept in step: each "?" in where has its value at the same
        // position in selection.
        ArrayList<String> where = new ArrayList<String>();
        ArrayList<String> selection = new ArrayList<String>();

        where.add("calendar_id=?");
        selection.add(Long.toString(oldCalendarId));
        where.add("(deleted=1 or (_sync_id is null and " + CalendarContract.EventColumns._SYNC_ID + " is null))");

        // The conditions are joined as "calendar_id=? and (deleted=1 or (...))", so a row must
        // belong to the calendar and either be flagged deleted or have neither sync id column set.
        Cursor c = resolver.query(eventsUri, eventSyncProjection, TextUtils.join(" and ", where), selection.toArray(new String[selection.size()]), null);
        if (c == null)
        {
            return;
        }
        try
        {
            int eventIdColumn = c.getColumnIndex("_id");
            int syncIdColumn = c.getColumnIndex(CalendarContract.EventColumns._SYNC_ID);
            while (c.moveToNext())
            {
                String syncId = c.getString(syncIdColumn);
                // Empty and null sync ids both count as missing, so such rows can only be recorded
                // by local id.
                if (TextUtils.isEmpty(syncId))
                {
                    deletedIds.add(c.getLong(eventIdColumn));
                }
                else
                {
                    deletedSyncIds.add(syncId);
                }
            }
        }
        finally
        {
            c.close();
        }
    }


    @Override
    public void readAttendees(long eventId, AttendeeReader attendeeReader)
    {
        // Every attendee row of the event goes to the reader in cursor order; nothing happens when
        // the query returns null.
        Cursor c = resolver.query(attendeesUri, attendeeProjection, "event_id=?", new String[] { Long.toString(eventId) }, null);

        if (c == null)
        {
            return;
        }
        try
        {
            while (c.moveToNext())
            {
                attendeeReader.readAttendee(c);
            }
        }
        finally
        {
            c.close();
        }
    }


    @Override
    public void readReminders(long eventId, ReminderReader reminderReader)
    {
        // Same pattern as readAttendees, over the reminders URI.
        Cursor c =
                resolver.query(remindersUri, reminderProjection, "event_id=?", new String[] { Long.toString(eventId) }, null);

        if (c == null)
        {
            return;
        }
        try
        {
            while (c.moveToNext())
            {
                reminderReader.readReminder(c);
            }
        }
        finally
        {
            c.close();
        }
    }


    @Override
    public void readExtendedProperties(long eventId, ExtendedPropertyReader extendedPropertyReader)
    {
        // Built per call rather than kept as a field, with the same account and sync-adapter
        // parameters as the other URIs.
        Uri extendedPropertiesUri =
                CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_NAME, accountName)
                        .appendQueryParameter(CalendarContract.CalendarColumns.ACCOUNT_TYPE, accountType)
                        .appendQueryParameter("caller_is_syncadapter", "true").build();

        // A null projection returns every column of the extended properties table, so the reader
        // must look columns up by name.
        Cursor c = resolver.query(extendedPropertiesUri, null, "event_id=" + eventId, null, null);

        if (c == null)
        {
            return;
        }
        try
        {
            while (c.moveToNext())
            {
                extendedPropertyReader.readExtendedProperty(c);
            }
        }
        finally
        {
            c.close();
        }
    }


    /**
     * Only queues the update in the current batch; the color changes in the provider when the
     * batch is committed.
     */
    public void setCalendarColor(long oldId, int newColor)
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        builder.withValue(CalendarContract.CalendarColumns.COLOR, newColor);

        batch.add(builder.build());
    }


    public void setCalendarSyncState(long oldId, SyncState newSyncState)
    {
        // On platforms before ICS nothing is queued, so a later readCalendars there returns
        // whatever cal_sync2 already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // the sync state is not stored before ICS
            return;
        }
        else
        {
            Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
            // Stored as the string form of the SyncState, which CalendarRecord turns back into a
            // SyncState by passing that string to its constructor.
            builder.withValue("cal_sync2", newSyncState.toString());

            batch.add(builder.build());
        }
    }


    public void setCalendarSyncId(long oldId, String syncId, boolean dirty)
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        // Only the calendar sync id column is written; the dirty argument does not reach the
        // operation.
        builder.withValue(CalendarContract.CalendarColumns.CALENDAR_SYNC_ID, syncId);

        batch.add(builder.build());
    }


    public void renameCalendar(long oldId, String displayName)
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        // Both the name column and the display-name column are set, so the two stay equal after a
        // rename.
        builder.withValue("name", displayName);
        builder.withValue(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);

        batch.add(builder.build());
    }


    public void setCalendarSyncEvents(long oldId, SyncBundle newBundle) throws IOException
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        // A null bundle clears cal_sync10; otherwise the bundle is serialised with BundleKeys.KEY,
        // and if that throws IOException nothing is queued.
        builder.withValue("cal_sync10", newBundle == null ? null : newBundle.toBlob(BundleKeys.KEY, true));

        batch.add(builder.build());
    }


    public void setCalendarSyncEvents(long oldId, boolean newState)
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        // Syncing and visibility are switched together: true writes 1 to both sync_events and
        // visible, false writes 0 to both.
        builder.withValue("sync_events", newState ? 1 : 0);
        builder.withValue(CalendarContract.CalendarColumns.VISIBLE, newState ? 1 : 0);

        batch.add(builder.build());
    }


    public void setCalendarVisible(long oldId, boolean visible)
    {
        Builder builder = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(oldId)).build());
        // Despite the parameter name, this changes the access level, not the visible column: true
        // grants owner access, false read-only access.
        builder.withValue(CalendarContract.CalendarColumns.CALENDAR_ACCESS_LEVEL, visible ? CAL_ACCESS_OWNER : CAL_ACCESS_READ);

        batch.add(builder.build());
    }


    public void setRange(Time rangeStart, Time rangeEnd)
    {
        // Both values are stored as given; the range takes effect on the next loadCalendarEvents
        // only if neither is null.
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

    }


    public void addCalendar(String displayName, String uid, int color, boolean visible)
    {
        // Always passes defaultAccess=false, so the access level depends on the uid test alone.
        insertCalendar(displayName, uid, color, visible, false);
    }


    /**
     * uid must not be null, since startsWith is called on it.
     */
    public void insertCalendar(String displayName, String uid, int color, boolean visible, boolean defaultAccess)
    {
        Builder builder = ContentProviderOperation.newInsert(calendarsUri);

        builder.withValue(CalendarContract.CalendarColumns.ACCOUNT_TYPE, accountType);
        builder.withValue(CalendarContract.CalendarColumns.ACCOUNT_NAME, accountName);
        builder.withValue("ownerAccount", accountName);
        // A new calendar is synced and shown only when visible is true; both columns get the same
        // 1 or 0.
        builder.withValue("sync_events", visible ? 1 : 0);

        builder.withValue(CalendarContract.CalendarColumns.VISIBLE, visible ? 1 : 0);

        // && binds tighter than ||, so read access is given when the uid has both the fixed prefix
        // and the fixed suffix, or when defaultAccess is true; for example defaultAccess=false
        // with a uid lacking that prefix yields owner access.
        builder.withValue(CalendarContract.CalendarColumns.CALENDAR_ACCESS_LEVEL, uid.startsWith("https://caldav.calendar.yahoo.com/") && uid.endsWith("/US%20Holidays/") || defaultAccess ? CAL_ACCESS_READ : CAL_ACCESS_OWNER);

        // The uid is stored as the calendar's _sync_id, which readCalendars later returns as the
        // record's url.
        builder.withValue("_sync_id", uid);
        builder.withValue("name", displayName);
        builder.withValue(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        builder.withValue(CalendarContract.CalendarColumns.COLOR, color);

        batch.add(builder.build());
    }


    /**
     * Unlike findEventIdInCalendar, only the first matching row is passed to the handler and its
     * id returned; further rows with the same sync id are ignored.
     */
    public Long findEventIdBySyncId(long oldCalId, String serverUid, EventRowHandler handler)
    {
        Cursor c =
                resolver.query(eventsUri, eventSyncProjection, CalendarContract.EventColumns._SYNC_ID + "=? AND calendar_id=" + oldCalId, new String[] { serverUid }, null);
        if (c == null)
        {
            return null;
        }
        try
        {
            // The null test repeats the check above and always passes here.
            if (c != null && c.moveToNext())
            {
                handler.handleEventSyncRow(c);
                return c.getLong(c.getColumnIndex("_id"));
            }
            return null;
        }
        finally
        {
            c.close();
        }
    }


    public void loadCalendarEvents(long oldCalendarId, EventRowHandler eventRowHandler)
    {
        Cursor c;
        int eventIdColumn;
        int syncIdColumn;
        // existingIds and existingSyncIds start empty and become the handled sets of
        // syncCalendarEvents, which fills them as rows are processed.
        HashSet<Long> existingIds = new HashSet<Long>(512);
        HashSet<String> existingSyncIds = new HashSet<String>(512);
        Set<Long> wantedIds = new HashSet<Long>(512);
        Set<String> wantedSyncIds = new HashSet<String>(512);

        // With a range, the instances table is queried so only events with an occurrence between
        // the two times are included; a recurring event appears once per occurrence, and the sets
        // below keep one entry each.
        if (rangeStart != null && rangeEnd != null)
        {
            // only load the instances within the configured range
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The instances URI takes the start and end in milliseconds as path segments, start
            // first.
            ContentUris.appendId(builder, rangeStart.toMillis(false));
            ContentUris.appendId(builder, rangeEnd.toMillis(false));

            // This query and the one below use the plain content URIs without the account and
            // sync-adapter parameters, filtered by calendar id alone.
            c =
                    resolver
                            .query(builder.build(), new String[] { "calendar_id", "event_id", CalendarContract.EventColumns._SYNC_ID }, "calendar_id=" + Long
                                    .toString(oldCalendarId), null, null);
            if (c == null)
            {
                return;
            }
            // Instance rows name the event id column event_id, while the events table uses _id, so
            // the column index is taken per branch.
            eventIdColumn = c.getColumnIndex("event_id");
            syncIdColumn = c.getColumnIndex(CalendarContract.EventColumns._SYNC_ID);
        }
        else
        {
            Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();

            c =
                    resolver
                            .query(builder.build(), new String[] { "calendar_id", "_id", CalendarContract.EventColumns._SYNC_ID }, "calendar_id=" + Long.toString(oldCalendarId), null, null);
            if (c == null)
            {
                return;
            }
            eventIdColumn = c.getColumnIndex("_id");
            syncIdColumn = c.getColumnIndex(CalendarContract.EventColumns._SYNC_ID);
        }

        try
        {
            while (c.moveToNext())
            {
                String syncId = c.getString(syncIdColumn);
                // Rows without a sync id can only be matched by local id; for example instance
                // rows with sync ids "a", "a", "" (id 7) give wantedSyncIds {"a"} and wantedIds
                // {7}.
                if (TextUtils.isEmpty(syncId))
                {
                    wantedIds.add(c.getLong(eventIdColumn));
                }
                else
                {
                    wantedSyncIds.add(syncId);
                }
            }

        }
        finally
        {
            c.close();
        }

        // Adds deleted and unsynced events even if they fall outside the range, so local deletions
        // and new events are still handled.
        collectDeletedEvents(oldCalendarId, eventRowHandler, wantedIds, wantedSyncIds);

        syncCalendarEvents(oldCalendarId, existingIds, existingSyncIds, wantedIds, wantedSyncIds, eventRowHandler);

    }


    public void syncCalendarEvents(long oldCalendarId, Set<Long> handledIds, Set<String> handledSyncIds, Set<Long> wantedIds, Set<String> wantedSyncIds,
            EventRowHandler eventRowHandler)
    {
        // Scans every event of the calendar, once, and decides per row whether it is wanted.
        Cursor c = resolver.query(eventsUri, eventSyncProjection, "calendar_id=" + oldCalendarId, null, null);
        if (c == null)
        {
            return;
        }
        Set<String> mappedServerIds = new HashSet<String>();
        try
        {
            int eventIdColumn = c.getColumnIndex("_id");
            int syncIdColumn = c.getColumnIndex("_sync_id");
            while (c.moveToNext())
            {
                Long eventId = c.getLong(eventIdColumn);
                String syncId = c.getString(syncIdColumn);
                // An event is handled at most once: it must not already be in handledIds and must
                // be wanted either by local id or by sync id.
                if (!handledIds.contains(eventId) && (wantedIds.contains(eventId) || wantedSyncIds.contains(syncId)))
                {
                    eventRowHandler.handleEventSyncRow(c);
                    // Mutates the caller's set, so after the call handledIds holds every event id
                    // that reached the handler.
                    handledIds.add(eventId);
                    if (!TextUtils.isEmpty(syncId))
                    {
                        mappedServerIds.add(syncId);
                    }
                }
            }

            // Copy first, so removing the mapped ids does not alter the caller's wantedSyncIds.
            Set<String> missingEventIds = new HashSet<String>(wantedSyncIds);

            missingEventIds.removeAll(mappedServerIds);

            // Each wanted sync id that no scanned row matched gets one more lookup through
            // findEventIdBySyncId, which hands at most one row to the handler; empty ids are
            // skipped.
            for (String missingId : missingEventIds)
            {
                if (!TextUtils.isEmpty(missingId))
                {
                    Logger.debug(LOG_TAG, "loading exception for " + missingId + " in calendar " + oldCalendarId);
                    findEventIdBySyncId(oldCalendarId, missingId, eventRowHandler);
                }
            }

            return;
        }
        finally
        {
            c.close();
        }
    }


    public String dumpAttendeeColumns()
    {
        Logger.debug(LOG_TAG, " ------ logging columns from attendees view, create at least one event on your device to make this work ------");
        ArrayList<String> columns = new ArrayList<String>();
        try
        {
            // A null projection requests all columns; if the cursor is null, moveToFirst throws
            // and the catch below swallows it.
            Cursor c = resolver.query(attendeesUri, null, null, null, null);

            try
            {
                // Column names are only listed when at least one attendee row exists; otherwise an
                // empty string is returned.
                if (c.moveToFirst())
                {
                    for (int i = 0; i < c.getColumnCount(); ++i)
                    {
                        Logger.debug(LOG_TAG, "Attendee Column " + c.getColumnName(i));
                        columns.add(c.getColumnName(i));
                    }
                }
            }
            finally
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            // ignored, return the columns collected so far
        }
        Logger.debug(LOG_TAG, " ------ done ------");
        return TextUtils.join("\n", columns);
    }


    public boolean supportsCustomApps()
    {
        // Below JELLY_BEAN the answer is false without any query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // custom apps are only supported on jelly bean and above
            return false;
        }
        Cursor c = null;
        try
        {
            // "limit 1" is appended to the sort order so the provider returns at most one row;
            // only the column indices are needed.
            c = resolver.query(eventsUri, customAppProjection, null, null, "customAppPackage limit 1");
            if (c == null)
            {
                return false;
            }
            else
            {
                // Both columns must be present; a missing one has index -1.
                return c.getColumnIndex("customAppPackage") >= 0 && c.getColumnIndex("customAppUri") >= 0;
            }
        }
        catch (Exception e)
        {
            // Any exception from the query, such as an unknown column, is treated as no support.
            return false;
        }
        finally
        {
            if (c != null)
            {
                c.close();
                c = null;
            }
        }
    }


    /**
     * Checks whether the given calendar has items marked as deleted or dirty.
     * 
     * @param oldCalendarId
     *            The id of the calendar to test.
     * @return <code>true</code> if the calendar has dirty or deleted items or the query failed, <code>false</code> otherwise.
     */
    public boolean hasDeletedEvents(long oldCalendarId)
    {
        // "calendar_id LIMIT 1" again uses the sort order to cap the result at one row, since one
        // dirty or deleted event is enough.
        Cursor c =
                resolver.query(eventsUri, new String[] { "calendar_id", CalendarContract.CalendarColumns.DIRTY, "deleted" }, "calendar_id=" + oldCalendarId + " and ("
                        + CalendarContract.CalendarColumns.DIRTY + "!=0 or deleted!=0 )", null, "calendar_id LIMIT 1");
        if (c == null)
        {
            // A failed query reports true, so callers treat an unreadable calendar as needing a
            // sync rather than skipping it.
            return true;
        }
        else
        {
            try
            {
                return c.getCount() > 0;
            }
            finally
            {
                c.close();
            }
        }
    }


    @Override
    public boolean isEventDeleted(String serverId)
    {
        // Once built, the cache answers every call, even when the provider changes afterwards.
        if (cachedSyncIds != null)
        {
            return cachedSyncIds.contains(serverId);
        }

        cachedSyncIds = new HashSet<String>();
        // The set covers all calendars of the account: events with a sync id that are deleted or
        // dirty.
        Cursor c =
                resolver.query(eventsUri, new String[] { CalendarContract.EventColumns._SYNC_ID }, "(deleted!=0 OR " + CalendarContract.CalendarColumns.DIRTY + "!=0) and "
                        + CalendarContract.EventColumns._SYNC_ID + " is not null", null, null);
        if (c == null)
        {
            // The empty set assigned above stays cached, so after a null cursor every later call
            // also returns false without querying.
            return false;
        }
        else
        {
            try
            {
                while (c.moveToNext())
                {
                    cachedSyncIds.add(c.getString(0));
                }
            }
            finally
            {
                c.close();
            }
            return cachedSyncIds.contains(serverId);
        }
    }


    public void setLastSyncTime(long timestamp)
    {
        // Affects only readers created afterwards; existing EventReaders keep the value they were
        // given.
        lastSyncTime = timestamp;
    }


    public boolean hasMutatorsColumn()
    {
        // Before JELLY_BEAN_MR2 the column is assumed absent without querying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return false;
        }
        Cursor c = null;
        try
        {
            // "_id=0" is meant to select no real row; the query only tests whether the provider
            // accepts the column name.
            c = resolver.query(eventsUri, new String[] { "mutators" }, "_id=0", null, null);
            if (c == null)
            {
                return false;
            }
            c.moveToFirst();
            Logger.info(LOG_TAG, "mutators column seems to be PRESENT");
            return true;
        }
        catch (Exception e)
        {
            // Any exception is taken to mean the column is missing, and the short projection is
            // used from then on.
            Logger.info(LOG_TAG, "mutators column seems to be MISSING");
            return false;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }


    public boolean hasUid2445Column()
    {
        // Same probe as hasMutatorsColumn for the uid2445 column, with JELLY_BEAN_MR1 as the
        // lowest platform level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return false;
        }
        Cursor c = null;
        try
        {
            c = resolver.query(eventsUri, new String[] { "uid2445" }, "_id=0", null, null);
            if (c == null)
            {
                return false;
            }
            c.moveToFirst();
            Logger.info(LOG_TAG, "uid2445 column seems to be PRESENT");
            return true;
        }
        catch (Exception e)
        {
            Logger.info(LOG_TAG, "uid2445 column seems to be MISSING");
            return false;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }


    /**
     * Returns true if any commit since the last resetDirty reported true, not just the commits
     * made in this call.
     */
    public boolean commitPendingBatches()
    {
        // Rotated batches are committed in the order they were filled, before the current one, so
        // operations keep the order in which they were added.
        for (CalendarBatch otherBatch : pendingBatches)
        {
            dirty |= otherBatch.commit();
        }

        // Cleared so a second call does not commit the same rotated batches again.
        pendingBatches.clear();

        dirty |= batch.commit();
        return dirty;
    }

    /**
     * Non-static inner class, so each record holds a reference to its CalendarStore; all fields
     * are final and set once by the constructor.
     */
    public class CalendarRecord
    {
        public final String name;
        public final SyncState syncState;
        public final long id;
        public final boolean visible;
        public final String syncId;
        public final int color;
        public final SyncBundle syncData;
        public final String ownerAccount;
        public final String url;


        CalendarRecord(long id, String name, String syncId, boolean visible, int color, String ownerAccount, String syncState, SyncBundle syncData, String url)
        {
            this.id = id;
            this.name = name;
            this.syncId = syncId;
            this.visible = visible;
            this.color = color;
            this.ownerAccount = ownerAccount;
            // The stored string is wrapped in a new SyncState here, so readers of the record get
            // the parsed form.
            this.syncState = new SyncState(syncState);
            this.syncData = syncData;
            this.url = url;
        }
    }


    public CalendarRecord[] readCalendars() throws IOException
    {
        // Filters on account name and type a second time in the selection, in addition to the URI
        // parameters.
        Cursor c =
                resolver.query(calendarsUri, calendarProjection, CalendarContract.CalendarColumns.ACCOUNT_NAME + "=? AND " + CalendarContract.CalendarColumns.ACCOUNT_TYPE
                        + "=?", new String[] { accountName, accountType }, null);
        if (c == null)
        {
            return new CalendarRecord[0];
        }
        try
        {
            // The array is sized by the row count beforehand, and i advances once per row, so
            // every slot is filled when the loop ends.
            CalendarRecord[] records = new CalendarRecord[c.getCount()];
            int i = 0;
            while (c.moveToNext())
            {
                long id = c.getLong(0);
                String url = c.getString(1);
                String syncId = c.getString(2);
                // Only the value 1 counts as visible; 0 or any other number gives false.
                boolean visible = c.getInt(3) == 1;
                int color = c.getInt(4);
                String name = c.getString(5);
                String syncState = c.getString(7);
                SyncBundle syncData = new SyncBundle();
                // The blob is decoded with the same BundleKeys.KEY used by setCalendarSyncEvents
                // to encode it; a decoding failure leaves readCalendars with an IOException.
                syncData.fromBlob(BundleKeys.KEY, c.getBlob(8));
                String ownerAccount = c.getString(9);

                records[i] = new CalendarRecord(id, name, syncId, visible, color, ownerAccount, syncState, syncData, url);
                ++i;
            }
            return records;
        }
        finally
        {
            c.close();
        }
    }


    public void resetDirty()
    {
        // Call this before a new round of commits, otherwise commitPendingBatches keeps returning
        // true from earlier rounds.
        dirty = false;
    }
}
