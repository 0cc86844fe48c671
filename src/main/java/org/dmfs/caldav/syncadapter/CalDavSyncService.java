/*
 * Creates one CalDavSyncAdapter per process in the first onCreate, keeps it in a static field and
 * returns its binder from every onBind.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service Android's sync manager binds to sync calendars: it hands out the binder of the CalDAV sync adapter.
 */
public class CalDavSyncService extends Service
{
	private static CalDavSyncAdapter adapter;


	@Override
	public void onCreate()
	{
		// The class lock keeps two service instances from creating two adapters; onBind relies on
		// onCreate having run first.
		synchronized (CalDavSyncService.class)
		{
			if (adapter == null)
			{
				adapter = new CalDavSyncAdapter(getApplicationContext(), true);
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}
}
