/*
 * Runs the app's sync adapters end to end under Robolectric. It creates the account with its user
 * and server URL as user data, registers the calendar and contacts providers, and finds the app's
 * sync adapter services with their authorities from meta-data. It then binds each service and
 * starts a sync. Each sync is awaited on a latch that the sync context counts down, while the main
 * looper is drained.
 */
package example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.android.providers.calendar.CalendarProvider2;
import com.android.providers.contacts.ContactsProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.Radicale;

import static org.robolectric.Shadows.shadowOf;


/**
 * Starts the program as Android does, under Robolectric: an account as account setup adds it, the system's calendar and
 * contacts providers (the stand-ins), and the sync manager's part: bind each sync service the manifest declares and start a
 * sync of its authority. It uses the server, user and password given as the properties dav.url, dav.user and dav.password,
 * else a Radicale started on 127.0.0.1. Everything the run logs is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		String url = System.getProperty("dav.url");
		// A local Radicale server starts only when dav.url is unset. Whether it exists then
		// decides between the properties and the server's own user, password and URL.
		Radicale radicale = url == null ? new Radicale("alice", "secret") : null;
		String user = radicale == null ? System.getProperty("dav.user") : radicale.user;
		String password = radicale == null ? System.getProperty("dav.password") : radicale.password;
		try
		{
			Application app = RuntimeEnvironment.getApplication();
			Account account = new Account(user, "org.dmfs.carddav.account");
			AccountManager accountManager = AccountManager.get(app);
			accountManager.addAccountExplicitly(account, password, null);
			accountManager.setUserData(account, "USER", user);
			// For the local server, the account URL is its base URL followed by the user name and
			// a slash.
			accountManager.setUserData(account, "URL", radicale == null ? url : radicale.url + user + "/");

			// the user switched on the app's log (its settings), so the run logs everything
			app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("file_log_level", "2").commit();
			// Registering both providers under their authorities lets the resolver calls that the
			// adapters make during a sync reach real provider code.
			Robolectric.setupContentProvider(CalendarProvider2.class, "com.android.calendar");
			Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts");

			Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
			// GET_META_DATA is needed so that loadXmlMetaData below can find each service's sync
			// adapter XML.
			List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
			List<SyncAdapterType> types = new ArrayList<>();
			List<String> authorities = new ArrayList<>();
			for (ResolveInfo service : services)
			{
				XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
				// Skips ahead to the first start tag, the root element whose attributes describe
				// the adapter.
				while (xml.next() != XmlResourceParser.START_TAG)
				{
				}
				String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
				authorities.add(authority);
				types.add(new SyncAdapterType(authority, account.type, true, true));
			}
			// Hands the collected types to the shadow resolver, which then reports them as the
			// device's sync adapters.
			ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));

			// services and authorities were filled in the same order, so index i pairs each
			// service with its authority.
			for (int i = 0; i < services.size(); ++i)
			{
				System.out.println("=== binding " + services.get(i).serviceInfo.name + " and syncing " + authorities.get(i));
				Intent bind = new Intent(intent).setClassName(app, services.get(i).serviceInfo.name);
				Service service = Robolectric.buildService(Class.forName(services.get(i).serviceInfo.name).asSubclass(Service.class), bind)
					.create()
					.get();
				CountDownLatch finished = new CountDownLatch(1);
				// the sync manager runs as the system; the adapter's binder takes calls only from it
				ShadowBinder.setCallingUid(Process.SYSTEM_UID);
				// The binder from onBind is wrapped as the sync adapter interface. startSync gets
				// the authority, the account and empty extras, and onFinished releases the wait
				// below.
				ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub()
				{
					@Override
					public void sendHeartbeat()
					{
					}


					@Override
					public void onFinished(SyncResult result)
					{
						System.out.println("=== sync of " + account + " finished: " + result);
						finished.countDown();
					}
				}, authorities.get(i), account, new Bundle());
				// Each 50 ms timeout idles the main looper, running whatever the sync posted to
				// the main thread. The loop ends only once onFinished has counted the latch down.
				while (!finished.await(50, TimeUnit.MILLISECONDS))
				{
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		}
		finally
		{
			// The server is stopped even when setup or a sync throws.
			if (radicale != null)
			{
				radicale.close();
			}
		}
	}
}
