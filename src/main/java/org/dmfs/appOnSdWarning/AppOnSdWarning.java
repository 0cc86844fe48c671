/*
 * Tests the application's install flags and, only when the app lives on external storage, posts a
 * one-time, non-reportable notification through BugNotification's builder.
 */
package org.dmfs.appOnSdWarning;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.R;


/**
 * Warns once when the app is installed on external storage, where it is not available early enough to sync.
 */
public final class AppOnSdWarning
{
	public static void check(Context context)
	{
		// FLAG_EXTERNAL_STORAGE is one bit of flags, so it is masked out; without that bit nothing
		// is posted.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
		{
			BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(context);
			builder.setTicker(R.string.app_on_sd_title);
			builder.setTitle(R.string.app_on_sd_title);
			builder.setDialogTitle(R.string.app_on_sd_title);
			builder.setText(R.string.touch_to_read_more);
			builder.setMessage(context.getString(R.string.app_on_sd_message, context.getString(R.string.app_name)));
			builder.setHtml(true);
			// With once-only set and a fixed tag, show() records the key "APP_ON_SD/0" (the id
			// stays 0), so later checks post nothing.
			builder.setOnlyOnce(true);
			builder.setTag("APP_ON_SD");
			builder.setReportable(false);
			builder.show();
		}
	}
}
