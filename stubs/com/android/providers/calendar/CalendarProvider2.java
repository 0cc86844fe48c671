// Stand-in for Android's calendar provider (com.android.providers.calendar.CalendarProvider2, authority com.android.calendar),
// which Robolectric lacks: a plain SQLite store with the calendars, events, attendees, reminders, extendedproperties and
// instances/when/<begin>/<end> URIs, the columns the app uses and the sync-adapter rules (caller_is_syncadapter with the account
// parameters; dirty set by changes of other callers; events deleted by other callers kept as deleted until the sync adapter
// deletes them). Instances are not expanded: an event gives one row when its span (dtstart to lastDate, open for recurring
// events) meets the window.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;


public class CalendarProvider2 extends ContentProvider
{
	private static final String[] TABLES = { "calendars", "events", "attendees", "reminders", "extendedproperties" };
	private static final int INSTANCES = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	static
	{
		for (int i = 0; i < TABLES.length; ++i)
		{
			MATCHER.addURI("com.android.calendar", TABLES[i], 2 * i);
			MATCHER.addURI("com.android.calendar", TABLES[i] + "/#", 2 * i + 1);
		}
		MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
	}


	@Override
	public boolean onCreate()
	{
		db = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				String sync = "", data = "";
				for (int i = 1; i <= 10; ++i)
				{
					sync += ", cal_sync" + i;
					data += ", sync_data" + i;
				}
				db.execSQL("create table calendars (_id integer primary key autoincrement, account_name text, account_type text, _sync_id text, "
					+ "name text, calendar_displayName text, calendar_color integer, calendar_access_level integer, visible integer default 1, "
					+ "sync_events integer default 1, ownerAccount text, calendar_timezone text, dirty integer default 0" + sync + ")");
				db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, _sync_id text, dirty integer default 0, "
					+ "deleted integer default 0, mutators text, title text, description text, eventLocation text, eventStatus integer, "
					+ "dtstart integer, dtend integer, duration text, eventTimezone text, allDay integer default 0, rrule text, rdate text, "
					+ "exrule text, exdate text, lastDate integer, hasAlarm integer default 0, hasAttendeeData integer default 0, organizer text, "
					+ "original_sync_id text, original_id integer, originalInstanceTime integer, originalAllDay integer, "
					+ "selfAttendeeStatus integer default 0, customAppPackage text, customAppUri text, uid2445 text, isOrganizer integer" + data + ")");
				db.execSQL("create view view_events as select events.*, account_name, account_type from events join calendars on calendar_id = calendars._id");
				db.execSQL("create table attendees (_id integer primary key autoincrement, event_id integer, attendeeEmail text, attendeeName text, "
					+ "attendeeRelationship integer, attendeeStatus integer, attendeeType integer)");
				db.execSQL("create table reminders (_id integer primary key autoincrement, event_id integer, minutes integer, method integer)");
				db.execSQL("create table extendedproperties (_id integer primary key autoincrement, event_id integer, name text, value text)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int from, int to)
			{
				throw new UnsupportedOperationException();
			}
		}.getWritableDatabase();
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		boolean syncAdapter = "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
		if (syncAdapter && (uri.getQueryParameter("account_name") == null || uri.getQueryParameter("account_type") == null))
		{
			throw new IllegalArgumentException("sync adapter calls need account_name and account_type: " + uri);
		}
		return syncAdapter;
	}


	private static int match(Uri uri)
	{
		int match = MATCHER.match(uri);
		if (match < 0)
		{
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		return match;
	}


	/** The selection of a URI: its row id and, for calendars and events, its account parameters. */
	private static String where(Uri uri, int match, String selection, List<String> args)
	{
		String where = selection == null ? "1" : "(" + selection + ")";
		if (match % 2 == 1)
		{
			where += " and _id=?";
			args.add(uri.getLastPathSegment());
		}
		if (match < 4 && uri.getQueryParameter("account_name") != null)
		{
			where += " and " + (match < 2 ? "" : "calendar_id in (select _id from calendars where ") + "account_name=? and account_type=?" + (match < 2 ? "" : ")");
			args.add(uri.getQueryParameter("account_name"));
			args.add(uri.getQueryParameter("account_type"));
		}
		return where;
	}


	private static List<String> args(String[] selectionArgs)
	{
		List<String> args = new ArrayList<String>();
		if (selectionArgs != null)
		{
			for (String arg : selectionArgs)
			{
				args.add(arg);
			}
		}
		return args;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		isSyncAdapter(uri);
		int match = match(uri);
		List<String> args = args(selectionArgs);
		String table = match / 2 == 1 ? "view_events" : TABLES[match / 2 % TABLES.length];
		if (match == INSTANCES)
		{
			List<String> segments = uri.getPathSegments();
			// begin is always dtstart, and "end" is lastDate, or dtstart for a recurring event, so
			// a recurring event shows zero length. Android's provider instead gives each expanded
			// occurrence its own begin and end.
			table = "(select *, _id as event_id, dtstart as begin, coalesce(lastDate, dtstart) as \"end\" from view_events where deleted=0 and "
				+ "dtstart<? and (lastDate is null or lastDate>=?))";
			args.add(0, segments.get(3));
			args.add(1, segments.get(2));
			return db.query(table, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		}
		return db.query(table, projection, where(uri, match, selection, args), args.toArray(new String[0]), null, null, sortOrder);
	}


	@Override
	public String getType(Uri uri)
	{
		// Always null in this stub; Android's calendar provider reports MIME types for its event
		// and reminder URIs.
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		boolean syncAdapter = isSyncAdapter(uri);
		int match = match(uri);
		values = new ContentValues(values);
		if (match == 0)
		{
			if (!syncAdapter)
			{
				throw new UnsupportedOperationException("only sync adapters insert calendars");
			}
			values.put("account_name", uri.getQueryParameter("account_name"));
			values.put("account_type", uri.getQueryParameter("account_type"));
		}
		else if (match == 2)
		{
			if (!syncAdapter)
			{
				values.put("dirty", 1);
			}
			String originalSyncId = values.getAsString("original_sync_id");
			if (originalSyncId != null && values.get("original_id") == null)
			{
				values.put("original_id", longQuery("select _id from events where _sync_id=? and calendar_id=?", originalSyncId, values.getAsString("calendar_id")));
			}
		}
		else if (!syncAdapter)
		{
			markDirty(values.getAsString("event_id"));
		}
		long id = db.insertOrThrow(TABLES[match / 2], null, values);
		updateLastDates();
		return ContentUris.withAppendedId(uri, id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		boolean syncAdapter = isSyncAdapter(uri);
		int match = match(uri);
		List<String> args = args(selectionArgs);
		String where = where(uri, match, selection, args);
		values = new ContentValues(values);
		if (match < 4 && !syncAdapter)
		{
			values.put("dirty", 1);
		}
		else if (match >= 4 && !syncAdapter)
		{
			db.execSQL("update events set dirty=1 where _id in (select event_id from " + TABLES[match / 2] + " where " + where + ")", args.toArray());
		}
		int count = db.update(TABLES[match / 2], values, where, args.toArray(new String[0]));
		updateLastDates();
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		boolean syncAdapter = isSyncAdapter(uri);
		int match = match(uri);
		List<String> args = args(selectionArgs);
		String where = where(uri, match, selection, args);
		String[] whereArgs = args.toArray(new String[0]);
		if (match >= 2 && match < 4 && !syncAdapter)
		{
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			deleted.put("dirty", 1);
			return db.update("events", deleted, where, whereArgs);
		}
		if (match >= 4 && !syncAdapter)
		{
			db.execSQL("update events set dirty=1 where _id in (select event_id from " + TABLES[match / 2] + " where " + where + ")", whereArgs);
		}
		int count = db.delete(TABLES[match / 2], where, whereArgs);
		// what the provider's triggers do: events go with their calendar, exceptions with their master, rows with their event
		db.execSQL("delete from events where calendar_id not in (select _id from calendars)");
		db.execSQL("delete from events where original_id is not null and original_id not in (select _id from events)");
		for (int i = 2; i < TABLES.length; ++i)
		{
			db.execSQL("delete from " + TABLES[i] + " where event_id not in (select _id from events)");
		}
		return count;
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	private Long longQuery(String sql, String... args)
	{
		try (Cursor c = db.rawQuery(sql, args))
		{
			return c.moveToFirst() ? c.getLong(0) : null;
		}
	}


	private void markDirty(String eventId)
	{
		db.execSQL("update events set dirty=1 where _id=?", new Object[] { eventId });
	}


	/** lastDate as the provider keeps it: the end of a single event, none (open) for a recurring one. */
	private void updateLastDates()
	{
		// Android's provider derives a single event's lastDate from dtstart plus duration when
		// dtend is missing, and gives a recurring event with COUNT or UNTIL the end of its last
		// occurrence. This stub ignores duration and leaves every event with an rrule or rdate
		// open.
		db.execSQL("update events set lastDate = case when rrule is null and rdate is null then coalesce(dtend, dtstart) end");
	}
}
