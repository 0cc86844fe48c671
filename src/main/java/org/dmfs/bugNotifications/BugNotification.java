/*
 * Builds error notifications from settable fields: the caller sets resource ids, texts and flags,
 * then show() turns them into a Notification on the "sync_errors" channel. show() creates that
 * channel on Android O and later when it is missing, fills unset fields from defaults, and, for
 * once-only notifications, records tag and id in private preferences named "bug_notifications".
 * Builder is a subclass with the same constructors.
 */
package org.dmfs.bugNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import org.dmfs.carddav.lib.R;


/**
 * Error notifications on the "sync_errors" channel.
 */
public final class BugNotification
{
	/**
	 * Builds and posts an error notification: title, ticker and short text, and the (HTML) message as its expanded text.
	 * A reportable notification of a {@link Throwable} lets the user send the message with the stack trace. A once-only
	 * notification of a tag and id is posted only the first time; a persistent one stays when touched.
	 */
	public static class BugNotificationBuilder
	{
		private final Context context;
		private final Throwable throwable;
		private String message;
		private String tag;
		/**
		 * Ticker, title, dialog title and text are string resource ids; 0 means unset, and show()
		 * then falls back to the title or the body.
		 */
		private int ticker;
		private int title;
		private int dialogTitle;
		private int text;
		/**
		 * Used as the notification id, as the request code of the report intent and in the
		 * once-only key; 0 unless set.
		 */
		private int id;
		private boolean html;
		private boolean onlyOnce;
		private boolean persistent;
		/**
		 * True by default, but it takes effect only when a Throwable was given.
		 */
		private boolean reportable = true;


		public BugNotificationBuilder(Context context)
		{
			// Without a throwable no report is ever offered, and the body stays empty unless a
			// message is set.
			this(context, null);
		}


		public BugNotificationBuilder(Context context, Throwable throwable)
		{
			this.context = context;
			this.throwable = throwable;
		}


		public void setMessage(String message)
		{
			this.message = message;
		}


		public void setTicker(int ticker)
		{
			this.ticker = ticker;
		}


		public void setTitle(int title)
		{
			this.title = title;
		}


		public void setDialogTitle(int dialogTitle)
		{
			this.dialogTitle = dialogTitle;
		}


		public void setText(int text)
		{
			this.text = text;
		}


		public void setHtml(boolean html)
		{
			this.html = html;
		}


		public void setOnlyOnce(boolean onlyOnce)
		{
			this.onlyOnce = onlyOnce;
		}


		public void setTag(String tag)
		{
			this.tag = tag;
		}


		public void setId(int id)
		{
			this.id = id;
		}


		public void setPersistent(boolean persistent)
		{
			this.persistent = persistent;
		}


		public void setReportable(boolean reportable)
		{
			this.reportable = reportable;
		}


		public void show()
		{
			SharedPreferences shown = context.getSharedPreferences("bug_notifications", Context.MODE_PRIVATE);
			// The key joins tag and id, e.g. "APP_ON_SD" and 0 give "APP_ON_SD/0"; a null tag
			// becomes "null" through string concatenation.
			String key = tag + "/" + id;
			// A once-only notification posted before returns here without touching the
			// notification manager.
			if (onlyOnce && shown.getBoolean(key, false))
			{
				return;
			}
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From Android O on a notification needs a channel, so it is created on first use;
			// older versions build without one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				if (manager.getNotificationChannel("sync_errors") == null)
				{
					manager.createNotificationChannel(new NotificationChannel("sync_errors",
						context.getString(R.string.smoothsync_notification_category_sync_errors), NotificationManager.IMPORTANCE_DEFAULT));
				}
				builder = new Notification.Builder(context, "sync_errors");
			}
			else
			{
				builder = new Notification.Builder(context);
			}
			// The body is the set message, else the throwable's string form, else empty.
			String body = message != null ? message : throwable != null ? String.valueOf(throwable) : "";
			// With html set the body is parsed as HTML, and that parsed text is used in the
			// expanded text and in the report.
			CharSequence shownBody = html ? Html.fromHtml(body) : body;
			// A missing title falls back to the app name; ticker, big title and short text in turn
			// fall back to this title or to the body.
			String titleText = context.getString(title != 0 ? title : R.string.app_name);
			// A persistent notification is not auto-cancelled, so it stays after the user touches
			// it.
			builder.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(titleText)
				.setTicker(ticker != 0 ? context.getString(ticker) : titleText)
				.setContentText(text != 0 ? context.getString(text) : shownBody)
				.setStyle(new Notification.BigTextStyle().bigText(shownBody).setBigContentTitle(dialogTitle != 0 ? context.getString(dialogTitle) : titleText))
				.setAutoCancel(!persistent);
			// Only a reportable notification with a Throwable gets a content intent: a chooser for
			// ACTION_SEND with the title as subject and the body plus the stack trace as text.
			if (reportable && throwable != null)
			{
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, titleText)
					.putExtra(Intent.EXTRA_TEXT, shownBody + "\n\n" + Log.getStackTraceString(throwable));
				// The id is the request code and FLAG_UPDATE_CURRENT is set, so a later report
				// with the same id replaces the extras of the earlier pending intent.
				builder.setContentIntent(PendingIntent.getActivity(context, id, Intent.createChooser(send, null),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			// Tag and id together identify the notification, so showing the same pair again
			// replaces the posted one.
			manager.notify(tag, id, builder.build());
			if (onlyOnce)
			{
				// The flag is written only after notify, so a post that throws leaves the
				// notification eligible again.
				shown.edit().putBoolean(key, true).apply();
			}
		}
	}


	/**
	 * The other name of {@link BugNotificationBuilder}.
	 */
	public static class Builder extends BugNotificationBuilder
	{
		public Builder(Context context)
		{
			super(context);
		}


		public Builder(Context context, Throwable throwable)
		{
			super(context, throwable);
		}
	}
}
