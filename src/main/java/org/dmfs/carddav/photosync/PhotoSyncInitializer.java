/*
 * Creates the process-wide PhotoCache from the given context, which PhotoCache.getInstance needs
 * before its first use.
 */
package org.dmfs.carddav.photosync;

import android.content.Context;


/**
 * Prepares the photo sync when a contacts sync starts.
 */
public final class PhotoSyncInitializer
{
	private PhotoSyncInitializer()
	{
	}


	public static void initialize(Context context)
	{
		PhotoCache.init(context);
	}
}
