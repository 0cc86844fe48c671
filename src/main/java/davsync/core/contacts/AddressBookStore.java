/*
 * A content provider over one SQLite table, addressbooks, kept in addressbooks.db. Query, insert,
 * update and delete pass the selection and values straight to that table whatever the URI, so
 * callers filter with their own selection. The helper is made in onCreate, and the database is
 * opened on first access.
 */
package davsync.core.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;


/**
 * The app's table of address books: per row the account it belongs to (account_name, account_type), its own address-book
 * account (book_account_name, book_account_type), url, display_name, sync_token, sync_enabled and the group_type of the
 * account.
 */
public final class AddressBookStore extends ContentProvider
{
	public static final Uri CONTENT_URI = Uri.parse("content://org.dmfs.carddav.addressbooks/addressbooks");

	private SQLiteOpenHelper helper;


	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "addressbooks.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// sync_enabled defaults to 1, so rows inserted without it are synced. _id is
				// AUTOINCREMENT, so ids are not reused after deletes.
				db.execSQL("CREATE TABLE addressbooks (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
					+ "book_account_name TEXT, book_account_type TEXT, url TEXT, display_name TEXT, sync_token TEXT, "
					+ "sync_enabled INTEGER NOT NULL DEFAULT 1, group_type TEXT)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return helper.getReadableDatabase().query("addressbooks", projection, selection, selectionArgs, null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Returns CONTENT_URI with the new row id appended, for example .../addressbooks/7.
		// insertOrThrow throws on a failed insert instead of returning -1.
		return ContentUris.withAppendedId(CONTENT_URI, helper.getWritableDatabase().insertOrThrow("addressbooks", null, values));
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Returns the number of rows changed; a null selection updates every row.
		return helper.getWritableDatabase().update("addressbooks", values, selection, selectionArgs);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return helper.getWritableDatabase().delete("addressbooks", selection, selectionArgs);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
