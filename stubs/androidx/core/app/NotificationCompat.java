// Stands in for androidx.core.app.NotificationCompat (androidx core), as the app calls it after obfuscation: the Builder's
// one-letter members are setAutoCancel, setContentIntent, setSmallIcon, setTicker, setContentTitle, setContentText and build.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;


public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder builder;


		public Builder(Context context, String channelId)
		{
			builder = new Notification.Builder(context, channelId);
		}


		public Builder a(boolean autoCancel)
		{
			builder.setAutoCancel(autoCancel);
			return this;
		}


		public Builder a(PendingIntent contentIntent)
		{
			builder.setContentIntent(contentIntent);
			return this;
		}


		public Builder e(int smallIcon)
		{
			builder.setSmallIcon(smallIcon);
			return this;
		}


		public Builder e(CharSequence ticker)
		{
			builder.setTicker(ticker);
			return this;
		}


		public Builder c(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}


		public Builder b(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}


		public Notification a()
		{
			return builder.build();
		}
	}
}
