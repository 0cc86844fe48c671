/*
 * Runs BaseSyncAdapter under Robolectric against a shadowed account manager, connectivity manager
 * and preferences store. Each test instance adds the same test account before it runs. The
 * anonymous adapter's doSync always fails the test, so a test that calls onPerformSync relies on
 * the trial check stopping the sync before doSync is reached. Network tests drive the static
 * isNetworkAllowed through a helper that installs a fake active network. The other tests cover log
 * file rotation driven by preferences, binding to the account data service, and building password
 * credentials from account data.
 */
package app.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.smoothsync.smoothsetup.services.AccountDataService;

import org.apache.http.auth.Credentials;
import org.dmfs.android.authenticator.AuthenticatorProvider;
import org.dmfs.android.authenticator.ConfigurableAuthenticator;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class BaseSyncAdapterTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("alice", "org.dmfs.carddav.account");
	private final AccountManager accountManager = AccountManager.get(app);
	/**
	 * Built for each test instance. doSync throws AssertionError, so a sync that gets past the
	 * trial check fails loudly instead of passing silently.
	 */
	private final BaseSyncAdapter adapter = new BaseSyncAdapter(app, false)
	{
		@Override
		protected boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
			AuthConfig authConfig)
		{
			throw new AssertionError("the trial check must stop the sync");
		}
	};


	@Before
	public void setUp()
	{
		// The password stored here is what passwordSourceGivesAccountCredentials expects back.
		// User data starts out null, so each test sets only the keys it needs.
		accountManager.addAccountExplicitly(account, "secret", null);
		// the sync manager knows no adapters here
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
	}


	/**
	 * Replaces the active network with one built from the given type, subtype, availability and
	 * connection state, then asks isNetworkAllowed with the given flag mask and setting string. A
	 * connected network gets CONNECTED for both the detailed and the coarse state; otherwise both
	 * are DISCONNECTED. The third argument is always false here.
	 */
	private boolean allowed(int type, int subtype, boolean available, boolean connected, int flags, String honour)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
			: NetworkInfo.DetailedState.DISCONNECTED, type, subtype, available, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		return BaseSyncAdapter.isNetworkAllowed(app, flags, false, honour);
	}


	@Test
	public void isNetworkAllowed()
	{
		// Each row pairs a network type with the single flag bit the test expects to enable it:
		// Wi-Fi with 8, WiMAX with 0x100, Ethernet with 0x80 and Bluetooth with 0x40.
		int[][] typeBits = { { ConnectivityManager.TYPE_WIFI, 8 }, { ConnectivityManager.TYPE_WIMAX, 0x100 }, { ConnectivityManager.TYPE_ETHERNET, 0x80 },
			{ ConnectivityManager.TYPE_BLUETOOTH, 0x40 } };
		for (int[] tb : typeBits)
		{
			assertTrue(allowed(tb[0], 0, true, true, tb[1], "true"));
			// Sets every bit except the type's own and the highest one. For example, ~8 &
			// 0x7fffffff clears bit 3 and bit 31, so Wi-Fi must be refused even with all other
			// bits set.
			assertFalse(allowed(tb[0], 0, true, true, ~tb[1] & 0x7fffffff, "true"));
			// available but not connected: usable only without a background data setting, or for Wi-Fi/Ethernet with "exceptwifi"
			assertTrue(allowed(tb[0], 0, true, false, tb[1], null));
			assertFalse(allowed(tb[0], 0, true, false, tb[1], "true"));
			// Under "exceptwifi", only the Wi-Fi row (8) and the Ethernet row (0x80) expect true;
			// WiMAX and Bluetooth expect false.
			assertEquals(tb[1] == 8 || tb[1] == 0x80, allowed(tb[0], 0, true, false, tb[1], "exceptwifi"));
			// A network that is not even available is refused, even with no background data
			// setting.
			assertFalse(allowed(tb[0], 0, false, false, tb[1], null));
		}
		// The subtype-to-bit table is read from the adapter itself, so every listed mobile subtype
		// is checked against whichever bit it maps to there.
		for (Map.Entry<Integer, Integer> sb : BaseSyncAdapter.subtypeFlags.entrySet())
		{
			assertTrue(allowed(ConnectivityManager.TYPE_MOBILE, sb.getKey(), true, true, sb.getValue(), "true"));
			// ~value sets every other bit, including the highest. A listed subtype therefore must
			// not be enabled by the highest bit alone.
			assertFalse(allowed(ConnectivityManager.TYPE_MOBILE, sb.getKey(), true, true, ~sb.getValue(), "true"));
			// Mask -1 sets every bit, so this shows that a disconnected mobile network is refused
			// under "true" whatever the flags.
			assertFalse(allowed(ConnectivityManager.TYPE_MOBILE, sb.getKey(), true, false, -1, "true"));
		}
		// an unlisted mobile subtype and any other type depend on the highest bit alone
		assertTrue(allowed(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, false, false, 0x80000000, "true"));
		// All bits except 0x80000000 are set, so the refusal shows that no lower bit enables NR.
		assertFalse(allowed(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, true, 0x7fffffff, null));
		assertTrue(allowed(ConnectivityManager.TYPE_VPN, 0, true, true, 0x80000000, null));
		assertFalse(allowed(ConnectivityManager.TYPE_VPN, 0, true, true, 0x7fffffff, null));
		// With no active network at all, even mask -1 with the third argument true is refused.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(BaseSyncAdapter.isNetworkAllowed(app, -1, true, null));
	}


	@Test
	public void logSetupFollowsPreferences() throws Exception
	{
		// Three rotation files are seeded with their own names as content, so the test can tell
		// where each one moved.
		File logs = new File(app.getFilesDir(), "logs");
		logs.mkdirs();
		for (String name : new String[] { "auth.log", "auth.log.1", "auth.log.2" })
		{
			Files.write(new File(logs, name).toPath(), (name + "\n").getBytes());
		}
		// Writes the default shared preferences: keep 3 log files, at level "4". commit() writes
		// synchronously, so the adapter sees these values on the next line.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putInt("file_log_count", 3).putString("file_log_level", "4").commit();
		// The authority "auth" matches the base name of the seeded files. The sync is expected to
		// stop at the trial check after writing its message to auth.log.
		adapter.onPerformSync(account, new Bundle(), "auth", null, new SyncResult());
		// two older files are kept: the current one moved to .1, .1 to .2, and .2 is gone
		assertTrue(new String(Files.readAllBytes(new File(logs, "auth.log").toPath())).contains("trial period is over"));
		assertEquals("auth.log\n", new String(Files.readAllBytes(new File(logs, "auth.log.1").toPath())));
		assertEquals("auth.log.1\n", new String(Files.readAllBytes(new File(logs, "auth.log.2").toPath())));
		// With a count of 3, nothing is shifted to .3, so the old .2 content is dropped.
		assertFalse(new File(logs, "auth.log.3").exists());

		// level 8: no file log, and no older files
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("file_log_level", "8").commit();
		// The length is recorded so the second run can be shown to leave auth.log untouched while
		// the older files are removed.
		long length = new File(logs, "auth.log").length();
		adapter.onPerformSync(account, new Bundle(), "auth", null, new SyncResult());
		assertEquals(length, new File(logs, "auth.log").length());
		assertFalse(new File(logs, "auth.log.1").exists());
	}


	@Test
	public void queryAccountService() throws Exception
	{
		// The binding intent is restricted to this package. Robolectric routes it to the binder of
		// a real AccountDataService instance.
		Intent intent = new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(app.getPackageName());
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AccountDataService.class),
			Robolectric.setupService(AccountDataService.class).onBind(intent));
		// Makes bindService call onServiceConnected at once, so queryAccountService completes
		// synchronously in the test.
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
		// With SERVICES set to caldav only, a caldav query yields this URL. A carddav query has no
		// match and raises NoSuchElementException.
		accountManager.setUserData(account, "URL", "http://127.0.0.1:5232/alice/");
		accountManager.setUserData(account, "SERVICES", "caldav");

		assertEquals("http://127.0.0.1:5232/alice/", adapter.queryAccountService(account, "caldav").getUri().toString());
		try
		{
			adapter.queryAccountService(account, "carddav");
			fail("carddav is not a service of the account");
		}
		catch (NoSuchElementException e)
		{
			// expected
		}
		// Both queries, including the failing one, must have released their service connections.
		assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
	}


	@Test
	public void passwordSourceGivesAccountCredentials() throws Exception
	{
		accountManager.setUserData(account, "USER", "alice@example.org");
		// Resolves the "password:" authenticator for the account and takes its auth config. The
		// credentials come from the account's USER data and its stored password.
		AuthConfig config = ((ConfigurableAuthenticator) AuthenticatorProvider.forType(app, "password:").authTokenSource(app, account)).authConfig(app);
		Credentials credentials = config.getCredentials();
		assertEquals("alice@example.org", credentials.getUserPrincipal().getName());
		assertEquals("secret", credentials.getPassword());
		// No authenticator is registered for this OAuth2 type, so forType returns null.
		assertNull(AuthenticatorProvider.forType(app, "oauth2:google.com"));
	}
}
