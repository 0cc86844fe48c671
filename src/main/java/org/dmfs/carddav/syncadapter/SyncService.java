/*
 * Creates one contacts SyncAdapter per process in the first onCreate, under a class lock so
 * concurrent service instances share it, and returns its binder from each onBind.
 */
package org.dmfs.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service Android's sync manager binds to sync contacts: it hands out the binder of the CardDAV sync adapter.
 */
public class SyncService extends Service
{
	private static SyncAdapter adapter;


	@Override
	public void onCreate()
	{
		synchronized (SyncService.class)
		{
			if (adapter == null)
			{
				adapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}
}
