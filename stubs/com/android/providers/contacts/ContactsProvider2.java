// Stand-in for Android's contacts provider (com.android.providers.contacts.ContactsProvider2, authority com.android.contacts),
// which Robolectric lacks: plain SQLite tables raw_contacts, data (read through a view that adds the raw contact's account and
// sync columns), groups and settings, with the sync-adapter rules the app relies on. Tests register it with
// Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts").
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Rules: a caller without caller_is_syncadapter=true marks the raw contacts and groups it changes (or whose data it changes)
 * dirty, and its deletes only set deleted=1; a sync adapter's deletes remove the rows, with the data of a raw contact and the
 * memberships of a group. account_name/account_type parameters scope every operation and fill in the account of new rows.
 * Setting a photo (data15) gives the row a new photo file id (data14).
 */
public class ContactsProvider2 extends ContentProvider
{
	private static final List<String> TABLES = Arrays.asList("raw_contacts", "data", "groups", "settings");
	private static final String PHOTO = "vnd.android.cursor.item/photo";
	private static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";
	private static final String SYNC = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";
	private static final String FLAGS = "dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0";

	private SQLiteDatabase db;
	private long photoFileId;


	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, sourceid TEXT, "
			+ "raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0, " + FLAGS + ", " + SYNC + ")");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
			+ "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0");
		for (int i = 1; i < 15; ++i)
		{
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)").toString());
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, account_name, account_type, sourceid, raw_contact_is_read_only, dirty, deleted, "
			+ "sync1, sync2, sync3, sync4 FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, sourceid TEXT, title TEXT, "
			+ "group_visible INTEGER NOT NULL DEFAULT 0, " + FLAGS + ", " + SYNC + ")");
		db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0, "
			+ "should_sync INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (account_name, account_type))");
		return true;
	}


	private static String table(Uri uri)
	{
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(table))
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return table;
	}


	private static boolean syncAdapter(Uri uri)
	{
		return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
	}


	/**
	 * The selection, the row id of the uri and its account parameters joined; their arguments go to args in that order.
	 */
	private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args)
	{
		List<String> parts = new ArrayList<String>();
		if (selection != null && !selection.isEmpty())
		{
			parts.add("(" + selection + ")");
			args.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
		}
		if (uri.getPathSegments().size() > 1)
		{
			parts.add("_id=?");
			args.add(uri.getPathSegments().get(1));
		}
		if (uri.getQueryParameter("account_name") != null)
		{
			parts.add("account_name=? AND account_type=?");
			args.add(uri.getQueryParameter("account_name"));
			args.add(uri.getQueryParameter("account_type"));
		}
		return parts.isEmpty() ? "1" : String.join(" AND ", parts);
	}


	private List<Long> ids(String sql, List<String> args)
	{
		List<Long> result = new ArrayList<Long>();
		try (Cursor c = db.rawQuery(sql, args.toArray(new String[0])))
		{
			while (c.moveToNext())
			{
				result.add(c.getLong(0));
			}
		}
		return result;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		return db.query("data".equals(table) ? "view_data" : table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		ContentValues v = new ContentValues(values);
		if (!"data".equals(table) && uri.getQueryParameter("account_name") != null && !v.containsKey("account_name"))
		{
			v.put("account_name", uri.getQueryParameter("account_name"));
			v.put("account_type", uri.getQueryParameter("account_type"));
		}
		if ("settings".equals(table))
		{
			db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
			return uri;
		}
		if (!syncAdapter(uri) && !"data".equals(table))
		{
			v.put("dirty", 1);
		}
		long id = db.insertOrThrow(table, null, v);
		if ("data".equals(table))
		{
			dataChanged(id, v, syncAdapter(uri));
		}
		return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/" + table), id);
	}


	private void dataChanged(long id, ContentValues v, boolean syncAdapter)
	{
		if (v.get("data15") != null)
		{
			db.execSQL("UPDATE data SET data14=? WHERE _id=? AND mimetype=?", new Object[] { ++photoFileId, id, PHOTO });
		}
		if (!syncAdapter)
		{
			db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id=(SELECT raw_contact_id FROM data WHERE _id=?)", new Object[] { id });
		}
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		if ("data".equals(table))
		{
			List<Long> rows = ids("SELECT _id FROM view_data WHERE " + where, args);
			for (long id : rows)
			{
				db.update("data", values, "_id=?", new String[] { String.valueOf(id) });
				dataChanged(id, values, syncAdapter(uri));
			}
			return rows.size();
		}
		ContentValues v = new ContentValues(values);
		if (!syncAdapter(uri) && !"settings".equals(table))
		{
			v.put("dirty", 1);
		}
		return db.update(table, v, where, args.toArray(new String[0]));
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		boolean syncAdapter = syncAdapter(uri);
		if ("settings".equals(table))
		{
			return db.delete(table, where, args.toArray(new String[0]));
		}
		List<Long> rows = ids("SELECT _id FROM " + ("data".equals(table) ? "view_data" : table) + " WHERE " + where, args);
		for (long id : rows)
		{
			Object[] row = { id };
			if ("data".equals(table))
			{
				dataChanged(id, new ContentValues(), syncAdapter);
				db.execSQL("DELETE FROM data WHERE _id=?", row);
			}
			else if (!syncAdapter)
			{
				db.execSQL("UPDATE " + table + " SET deleted=1, dirty=1 WHERE _id=?", row);
			}
			else
			{
				if ("raw_contacts".equals(table))
				{
					db.execSQL("DELETE FROM data WHERE raw_contact_id=?", row);
				}
				else
				{
					db.execSQL("DELETE FROM data WHERE data1=? AND mimetype=?", new Object[] { id, MEMBERSHIP });
				}
				db.execSQL("DELETE FROM " + table + " WHERE _id=?", row);
			}
		}
		return rows.size();
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
