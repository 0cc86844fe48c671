/*
 * Checks BugNotificationBuilder end to end through Robolectric's shadow NotificationManager. Every
 * setter must be reflected in the posted notification, and a once-only notification must not be
 * posted twice. A builder made from an exception must post an error report that has a content
 * intent.
 */
package org.dmfs.bugNotifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class BugNotificationTest
{
	@Test
	public void builderPostsWhatWasSet()
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager shadowManager = shadowOf(manager);
		BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(app);
		builder.setTicker(R.string.jb_bug_ticker);
		builder.setTitle(R.string.connection_error);
		builder.setDialogTitle(R.string.jb_bug_title);
		builder.setText(R.string.touch_to_read_more);
		// An HTML message; with setHtml(true) its tags are rendered away, so the big text reads
		// "server down".
		builder.setMessage("<p>server <b>down</b></p>");
		builder.setHtml(true);
		// Makes the second show below post nothing, even though the first notification was
		// cancelled in between.
		builder.setOnlyOnce(true);
		builder.setTag("TAG");
		builder.setId(42);
		// Persistent, so the posted flags must lack FLAG_AUTO_CANCEL.
		builder.setPersistent(true);
		builder.show();

		// Looked up by the tag and id set above; the expected strings are the English texts of the
		// resource ids.
		Notification n = shadowManager.getNotification("TAG", 42);
		assertEquals("Sync needs a workaround app", n.tickerText.toString());
		assertEquals("Connection error", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Touch to read more", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The dialog title appears as the expanded title, and the message as the expanded text.
		assertEquals("Sync workaround needed", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("server down", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().trim());
		assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals("sync_errors", n.getChannelId());

		// once only: not posted again
		manager.cancelAll();
		builder.show();
		assertNull(shadowManager.getNotification("TAG", 42));

		// a reportable error offers to send its report
		new BugNotification.BugNotificationBuilder(app, new IOException("broken")).show();
		// Without setTag and setId, the report is posted under a null tag and id 0; its big text
		// is the exception's toString.
		Notification report = shadowManager.getNotification(null, 0);
		assertNotNull(report.contentIntent);
		assertEquals("java.io.IOException: broken", report.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}
}
