/*
 * Describes a provider table by its URI and opens a View of it through a client. The View fixes a
 * selection and its arguments when it is made, so every query on it reads only the rows that
 * selection admits, while the caller picks the projection and the order.
 */
package common.lib.content.model;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;


/**
 * A table of a content provider, as the rows of one account.
 */
public interface EntitySource<T>
{
	/**
	 * The table's URI, for writes as the account's sync adapter.
	 */
	Uri uri();

	View<T> view(ContentProviderClient client);

	/**
	 * The rows of a table as read through a client.
	 */
	final class View<T>
	{
		public final Uri uri;
		private final ContentProviderClient client;
		private final String selection;
		private final String[] args;


		public View(Uri uri, ContentProviderClient client, String selection, String... args)
		{
			this.uri = uri;
			this.client = client;
			this.selection = selection;
			this.args = args;
		}


		public Cursor query(String[] projection, String sortOrder) throws RemoteException
		{
			// The stored selection and args go to the client unchanged on every call; only
			// projection and sortOrder vary.
			return client.query(uri, projection, selection, args, sortOrder);
		}
	}
}
