/*
 * Runs one sync pass for an account. onPerformSync sets up the notification channel, log files and
 * the periodic alarm, and checks the device and environment. It then stops early on an expired
 * trial date, a disabled push trigger or a disallowed network, and normalizes the stored auth
 * token type. After that it builds an AuthConfig and hands control to the subclass's doSync. Each
 * kind of exception from doSync leads to its own handling: a retry with a changed REDUCESYNCSET
 * extra, a delayed retry, a certificate or re-authentication notification, or a failure counter
 * kept in account user data. Subclasses may call requestResync during doSync to get one immediate
 * extra pass in the same call.
 */
package app.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.core.android.device.DeviceValidator;
import app.core.android.services.binding.FutureServiceConnection;
import app.core.android.services.binding.connections.ServiceConnection;
import app.core.android.services.binding.exceptions.AccountServiceException;
import caldav.sync.CertificateAwareException;
import caldav.sync.exceptions.AuthorizationException;
import caldav.sync.exceptions.HttpStatusException;
import app.core.iterators.decorators.FilteringIterator;
import app.core.logging.Logger;
import app.core.optional.NullableValue;
import app.core.rpc.exceptions.ServiceUnavailableException;
import app.core.values.single.parsed.ValueWithDefault;
import com.smoothsync.smoothsetup.services.AccountService;
import data.accounts.model.settings.ServerSettings;
import org.dmfs.android.authorityservices.utils.AuthorityPermissionCheck;
import org.dmfs.android.authorityservices.utils.AuthorityPermissionIterable;
import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.authenticator.AuthenticatorProvider;
import org.dmfs.android.authenticator.AuthenticationFailedException;
import org.dmfs.android.authenticator.AuthenticatorRetryException;
import org.dmfs.android.authenticator.ConfigurableAuthenticator;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.dmfs.android.davpush.sync.PushRegistration;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.R;

/**
 * Basic SyncAdapter implementation. It handles the basic setup to perform the sync. The actual sync process needs to be implemented by the class extending this one. The rest of
 * authentication, scheduling, status and error handling is done by this class.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{

	/**
	 * Maps a mobile network subtype to the DATASERVICES bit that must be set for isNetworkAllowed
	 * to permit it. Several subtypes share bit 1, and a subtype missing from this map is judged
	 * only by the highest bit of the mask.
	 */
	public static final Map<Integer, Integer> subtypeFlags = new HashMap<Integer, Integer>();

	/**
	 * Parses the trial_period resource in onPerformSync, so that resource must be in yyyy-MM-dd
	 * form.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	static {
		// LTE maps to 32, EDGE to 16, GPRS to 4, CDMA and EHRPD to 2, and the other listed 3G
		// subtypes to 1. For example, a mask of 33 permits LTE and UMTS but not EDGE.
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
		subtypeFlags.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
	}

	/**
	 * Whether a repeated sync was requested.
	 */
	private boolean resyncRequested = false;

	/**
	 * The {@link Context} we are living in.
	 */
	protected final Context context;
	/**
	 * Shared by every helper here to read and write per-account user data such as counters, flags
	 * and timestamps.
	 */
	protected final AccountManager accountManager;
	

	/**
	 * Keeps the given context and its AccountManager for use by all later sync calls on this
	 * adapter.
	 */
	public BaseSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
		this.accountManager = AccountManager.get(context);
	}

	/**
	 * Unset the syncable flag of all authorities of the account type that have no content provider installed.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param account
	 *            The {@link Account} we are working for.
	 */
	private void resetSyncableFlags(Context context, Account account)
	{
		// Walks every registered sync adapter type, but acts only on authorities that belong to
		// the account's type.
		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
		for (SyncAdapterType type : types)
		{
			if (type.accountType.equals(account.type))
			{
				ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(type.authority);
				// The syncable state is changed to -1 only when it is currently 1 and no provider
				// client could be acquired. Any other state is left alone, and an acquired client
				// is released right away because it was needed only as a presence test.
				if (client == null && ContentResolver.getIsSyncable(account, type.authority) == 1)
				{
					// unset syncable flag if there isn't a corresponding
					// content provider installed
					ContentResolver.setIsSyncable(account, type.authority, -1);
				}
				else if (client != null)
				{
					client.release();
				}
			}
		}
	}


	/**
	 * Do some more error handling and report the error with a notification. Assuming all is set up properly, the actual sync needs to be implemented by the class extending this one.
	 */
	@Override
	public void onPerformSync (Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult)
	{

		// Creates the channel that both NotificationCompat builders below post to. Notification
		// channels exist only from Android O on, so older releases skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel("sync_errors", context.getString(R.string.smoothsync_notification_category_sync_errors), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		AppOnSdWarning.check(context);

		// An invalid device ends the pass before any alarm, logging or sync work, and shows a bug
		// notification instead.
		if (!DeviceValidator.isValidDevice(context))
		{
			Logger.error("org.dmfs.syncadapter.SyncAdapter", "invalid device");
			BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(context);
			builder.setMessage("not syncing - invalid device");
			builder.show();
			return;
		}

		// Re-arms the repeating alarm on every pass, before any of the early returns below can
		// happen.
		scheduleSyncAlarm(getContext(), account);

		// The log file count defaults to 6, and one less is passed to the logger, clamped at 0.
		// For example, a stored value of 6 becomes 5, and 0 stays 0.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		int n = prefs.getInt("file_log_count", 6);
		Logger.setLogFileCount(context, Math.max(n - 1, 0));

		try {
			// The level preference is stored as a string, with a default of "8". A non-numeric
			// value throws NumberFormatException, which the IOException catch below does not
			// handle.
			int level = Integer.parseInt(prefs.getString("file_log_level", String.valueOf(8)));
			// Any level other than 8 opens a per-authority log file. Level 8 drops file logs to a
			// count of 0 and limits the console to errors.
			if (level != 8) {
				Logger.openLogFile(context, authority);
				Logger.setMinLevel(1);
			}
			else {
				Logger.setLogFileCount(context, 0);
				Logger.setConsoleLevel(Log.ERROR);
			}
			Logger.setFileLevel(level);
		} catch(IOException e) {
			e.printStackTrace();
		}

		try
		{
			// Runs inside the try so that the finally block closes the log file whatever happens
			// from here on.
			resetSyncableFlags(getContext(), account);

			// check for the workaround app on Jelly Bean devices
			if (((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && "samsung".equalsIgnoreCase(Build.MANUFACTURER))) && !TextUtils.isEmpty(context.getString(R.string.jb_bug_workaround_app)))
			{
				// The enclosing condition matches Jelly Bean, or API 17–18 on one manufacturer,
				// and only when a workaround package name is configured.
				Logger.debug("org.dmfs.syncadapter.SyncAdapter", "Jelly Bean detected and workaround necessary");
				try
				{
					// Used only as an installed-package check. NameNotFoundException leads to a
					// one-time, persistent, non-reportable notification that tells the user to
					// install the workaround app.
					context.getPackageManager().getApplicationInfo(context.getString(R.string.jb_bug_workaround_app), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Logger.debug("org.dmfs.syncadapter.SyncAdapter", "Workaround app not found");
					BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(context);
					builder.setTicker(R.string.jb_bug_ticker);
					builder.setTitle(R.string.jb_bug_title);
					builder.setDialogTitle(R.string.jb_bug_title);
					builder.setText(R.string.touch_to_read_more);
					builder.setMessage(context.getString(R.string.jb_bug_message, context.getString(R.string.app_name), context.getString(R.string.jb_bug_workaround_app), context.getString(R.string.jb_bug_workaround_app_name)));
					builder.setHtml(true);
					builder.setOnlyOnce(true);
					builder.setTag("JB_BUG");
					builder.setId(92732332);
					builder.setPersistent(true);
					builder.setReportable(false);
					builder.show();
				}
			}

			// check for the workaround app on KitKat and some later Samsung devices
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && "samsung".equalsIgnoreCase(Build.MANUFACTURER))) && !TextUtils.isEmpty(context.getString(R.string.jb_bug_workaround_app)))
			{
				// Same installed-package check as above, for KitKat, or API 20–22 on the same
				// manufacturer. It uses its own tag and id so that both notifications can coexist.
				try
				{
					context.getPackageManager().getApplicationInfo(context.getString(R.string.jb_bug_workaround_app), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Logger.debug("org.dmfs.syncadapter.SyncAdapter", "Workaround app not found");
					BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(context);
					builder.setTicker(R.string.kitkat_bug_title);
					builder.setTitle(R.string.kitkat_bug_title);
					builder.setDialogTitle(R.string.kitkat_bug_title);
					builder.setText(R.string.touch_to_read_more);
					builder.setMessage(context.getString(R.string.kitkat_bug_message, context.getString(R.string.app_name), context.getString(R.string.jb_bug_workaround_app), context.getString(R.string.jb_bug_workaround_app_name)));
					builder.setHtml(true);
					builder.setOnlyOnce(true);
					builder.setTag("KITKAT_BUG");
					builder.setId(92732333);
					builder.setPersistent(true);
					builder.setReportable(false);
					builder.show();
				}
			}

			// if we're not the authenticator of the account type, start the workaround app and wait until we are
			if (!context.getPackageName().equals(getAuthenticatorPackage(account.type)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Below Android O, when another package owns the authenticator for this account
				// type, the workaround service is started. The code then polls until this package
				// becomes the authenticator.
				Logger.warn("org.dmfs.syncadapter.SyncAdapter", "we're not authenticator, kicking workaround app in the ***");
				try {
					Intent initIntent = new Intent("org.dmfs.jb_workaround.INIT");
					initIntent.setPackage(context.getString(R.string.jb_bug_workaround_app));
					context.startService(initIntent);
					// Up to ten sleeps of 5 s are made, so the wait is at most about 50 s. The
					// sync then goes on even if ownership never changed, and any exception here is
					// only logged.
					int attempts = 0;
					while (!context.getPackageName().equals(getAuthenticatorPackage(account.type))) {
						if (attempts++ >= 10) {
							break;
						}
						Thread.sleep(5000);
					}
				}
				catch (Exception e)
				{
					Logger.warn("org.dmfs.syncadapter.SyncAdapter", "could not init workaround app", e);
				}
			}

			// An empty trial_period skips this check. A date in the past ends the pass, and the
			// days left are computed with integer division. A parse failure is swallowed, so the
			// sync goes on.
			try {
				String trialend = context.getString(R.string.trial_period);
				if (!TextUtils.isEmpty(trialend)) {
					Date end = dateFormat.parse(trialend);
					if (end.before(new Date())) {
						Logger.info("org.dmfs.syncadapter.SyncAdapter", "trial period is over, not syncing ...");
						return;
					} else {
						Logger.info("org.dmfs.syncadapter.SyncAdapter", "your trial will expire in " + ((end.getTime() - new Date().getTime()) / 1000 / 3600 / 24) + " days");
					}
				}
			} catch(Exception e) {/*ignore*/ }

			String push = accountManager.getUserData(account, "enable_push");

			// A push-triggered sync is dropped when push is explicitly stored as not true, or when
			// it is unset and the default resource is not true. For example, null with a default
			// of "true" lets the sync run.
			if (PushRegistration.isPushSync(extras) && !Boolean.parseBoolean(push) && (push != null || !Boolean.parseBoolean(context.getString(R.string.default_enable_push))))
			{
				Logger.info("org.dmfs.syncadapter.SyncAdapter", "push is disabled - not syncing on push trigger");
				return;
			}


			// DATASERVICES is a bit mask of allowed networks. When it is empty or absent, the mask
			// becomes -1, so every bit is set and any connection type passes the flag tests.
			String flagsstr = accountManager.getUserData(account, "DATASERVICES");

			int flags = TextUtils.isEmpty(flagsstr) ? -1 : Integer.parseInt(flagsstr);

			String honourBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

			// A sync counts as manual when REQUESTAUTOSYNC is absent or false. The same network
			// test is repeated in the connection-error handlers to decide whether a failure
			// deserves a report.
			if (!isNetworkAllowed(context, flags, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
			{
				Logger.info("org.dmfs.syncadapter.SyncAdapter", "insufficient connectivity: not syncing " + account.name);
				return;
			}
			else
			{
				Logger.debug("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");
			}

			// The token type string has the form "provider:variant". It is written back to user
			// data whenever it is defaulted or adjusted, so later passes start from the normalized
			// value.
			String authtoken_type = accountManager.getUserData(account, "authtoken_type");

			if (authtoken_type == null) {
				/*Default setting*/
				accountManager.setUserData(account, "authtoken_type", "password:");
				authtoken_type = "password:";
			}

			// ensure that variant is set, always
			if (!authtoken_type.contains(":"))
			{
				// A type without a colon gets one appended. For example, "password" becomes
				// "password:".
				authtoken_type += ":";
				accountManager.setUserData(account, "authtoken_type", authtoken_type);
			}
			else if (authtoken_type.startsWith("oauth2:google.com") && authtoken_type.endsWith(":"))
			{
				// special case for google APIs - remove trailing :
				authtoken_type = authtoken_type.substring(0, authtoken_type.length() - 1);
				// For types that start with that OAuth2 prefix, the trailing colon is removed. For
				// example, "oauth2:google.com:" loses its last character.
				accountManager.setUserData(account, "authtoken_type", authtoken_type);
			}

			// Declared outside the try so that the authorization catch can check and refresh the
			// token this source issued.
			AuthTokenSource authTokenSource = null;

			try
			{
				// try to get AuthenticatorProvider for stored string
				AuthenticatorProvider authenticatorProvider = AuthenticatorProvider.forType(context, authtoken_type);

				// An unknown stored type falls back to the plain password provider, and user data
				// is overwritten so the fallback persists.
				if (authenticatorProvider == null) {
					// fall back to the simple password: provider
					authenticatorProvider = AuthenticatorProvider.forType(context, "password:");
					accountManager.setUserData(account, "authtoken_type", "password:");
				}

				authTokenSource = authenticatorProvider.authTokenSource(context, account);
				// Assumes every token source returned by a provider also implements
				// ConfigurableAuthenticator. Otherwise the cast throws ClassCastException, which
				// lands in the generic Exception handler.
				AuthConfig authConfig = ((ConfigurableAuthenticator) authTokenSource).authConfig(context);
				// Cleared just before doSync, so only a requestResync call made during this doSync
				// sets it.
				resyncRequested = false;

				// A false result means the subclass did not finish. A new sync with the same
				// extras is requested, and the framework is told there are more records.
				if (!doSync(account, extras, authority, provider, syncResult, authConfig))
				{
					Logger.debug("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");
					// reduce the sync set of the next sync
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
					{
						// Shrinks the REDUCESYNCSET divisor after a partial pass, and removes it
						// at 2 or below. For example, 8 becomes 4, then 2, then it is removed.
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
					}
					else
					{
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					}
					syncResult.moreRecordsToGet = true;
					ContentResolver.requestSync(account, authority, extras);
				}
				else
				{
					// The second doSync runs with the reduce and upload extras removed. It runs at
					// most once, and if it also returns false a follow-up sync is requested.
					if (resyncRequested)
					{
						Logger.debug("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
						extras.remove("upload");
						if (!doSync(account, extras, authority, provider, syncResult, authConfig))
						{
							syncResult.moreRecordsToGet = true;
							ContentResolver.requestSync(account, authority, extras);
						}
					}

					// Failure counters and the last success time are reset only when neither of
					// these two extras is present.
					if (!extras.containsKey("org.dmfs.SYNC_PENDING_OPERATIONS") && !extras.containsKey("org.dmfs.SYNC_COLLECTIONS"))
					{
						accountManager.setUserData(account, "sync_fail_count", "0");
						accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
						accountManager.setUserData(account, "sync_bind_fail_count", "0");
					}

					// The broadcast is limited to this package, so only in-app receivers learn
					// that the account and authority finished.
					Intent completeIntent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
					completeIntent.putExtra("account", account);
					completeIntent.putExtra("authority", authority);
					completeIntent.setPackage(context.getPackageName());
					context.sendBroadcast(completeIntent);
					Logger.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
				}

				// Reached after both success and partial passes, but not when doSync or the resync
				// threw.
				syncResult.stats.clear();
			}
			catch (OutOfMemoryError e)
			{
				// Each out-of-memory failure doubles REDUCESYNCSET and requests another sync: 0
				// becomes 2, then 4, and so on up to 128. Once the value is above 64, a bug
				// notification is shown and no retry is requested.
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") <= 64)
				{
					Logger.error("org.dmfs.syncadapter.SyncAdapter", "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
					}
					else
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
				else
				{
					new BugNotification.BugNotificationBuilder(context, e).show();
					Logger.debug("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				}
			}
			catch (SSLException e)
			{
				// Any SSL failure counts as an I/O error with delayUntil set to 600. A certificate
				// notification is tried only when the allow_accept_certificate resource is true.
				syncResult.stats.numIoExceptions = 1;
				syncResult.delayUntil = 600;
				if (Boolean.parseBoolean(context.getString(R.string.allow_accept_certificate)))
				{
					Throwable error = e;
					Certificate certificate = null;
					// This certificate can still be replaced by the first certificate of a
					// CertPathValidatorException found further down the cause chain.
					if (error instanceof CertificateAwareException)
					{
						certificate = ((CertificateAwareException) error).getCertificate();
					}
					// look for the server certificate in the cause chain
					for (; error != null; error = error.getCause())
					{
						// Only a CertificateException whose direct cause is a
						// CertPathValidatorException with a non-null path supplies a certificate.
						// The search stops at that match, or when such a cause is null.
						if (error instanceof CertificateException)
						{
							error = error.getCause();
							if (error == null)
							{
								break;
							}
							if (error instanceof CertPathValidatorException)
							{
								CertPath certPath = ((CertPathValidatorException) error).getCertPath();
								if (certPath != null)
								{
									certificate = certPath.getCertificates().get(0);
									break;
								}
							}
						}
					}

					// The accept-certificate activity gets the account, its stored URL as data,
					// and the certificate. The notification reuses id 78979, so it replaces an
					// earlier authentication-error notification.
					if (certificate != null)
					{
						Intent certIntent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
						certIntent.setPackage(context.getPackageName());
						certIntent.putExtra("org.dmfs.ACCOUNT", account);
						certIntent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
						certIntent.putExtra("org.dmfs.CERT", certificate);

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync_errors");
						builder.setAutoCancel(true);
						builder.setTicker(context.getString(R.string.notification_certificate_error));
						builder.setContentIntent(PendingIntent.getActivity(context, 0, certIntent, PendingIntent.FLAG_UPDATE_CURRENT));
						builder.setSmallIcon(android.R.drawable.stat_notify_error);
						builder.setContentTitle(context.getString(R.string.notification_certificate_error));
						builder.setContentText(context.getString(R.string.touch_to_read_more));
						NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						notManager.notify(78979, builder.build());
					}
				}
				else if (isNetworkAllowed(context, flags, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					// When certificate acceptance is disabled, SSL errors are reported like other
					// connection errors, but only while the network is still allowed.
					reportConnectionError(e, account);
				}
			}
			catch (ConnectTimeoutException | UnknownHostException | SocketTimeoutException | SocketException | HttpStatusException e)
			{
				// Connection failures are reported only while the network is still allowed, so
				// errors caused by losing connectivity stay silent. Either way the result is
				// marked for a delayed retry.
				if (isNetworkAllowed(context, flags, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					reportConnectionError(e, account);
				}
				syncResult.stats.numIoExceptions = 1;
				syncResult.delayUntil = 600;
			}
			catch (IOException e)
			{
				if (isNetworkAllowed(context, flags, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					reportConnectionError(e, account);
				}
				syncResult.stats.numIoExceptions = 1;
				syncResult.delayUntil = 600;
			}
			catch (AuthorizationException | AuthenticationFailedException e)
			{
				// With an expired token, the token is invalidated and a new one is fetched at
				// once. On success the pass returns without a notification, and any failure falls
				// through to the notification below.
				if (authTokenSource != null && authTokenSource.isExpired())
				{
					try
					{
						// invalidate the current token and request a new one
						authTokenSource.invalidateToken(context, account);
						// A null token is turned into AuthenticationFailedException so it is
						// logged in the same way as the other refresh failures.
						if (accountManager.blockingGetAuthToken(account, authtoken_type, true) == null) {
							throw new AuthenticationFailedException("couldn't get auth token");
						}
						return;
					}
					catch (OperationCanceledException e1)
					{
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthenticatorException e1)
					{
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (IOException e1)
					{
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthenticationFailedException e1)
					{
						Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e1.getMessage(), e1);
					}
				}

				// Opens the update-auth dispatch activity for this account. The notification
				// shares id 78979 with the certificate notification.
				Intent intent = new Intent().setComponent(new ComponentName(context, "com.smoothsync.smoothsetup.SmoothUpdateAuthDispatchActivity"));
				intent.putExtra("account", account);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync_errors");
				builder.setAutoCancel(true);
				builder.setTicker(context.getString(R.string.authentication_error));

				builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

				builder.setSmallIcon(android.R.drawable.stat_notify_error);
				builder.setContentTitle(context.getString(R.string.authentication_error));
				builder.setContentText(context.getString(R.string.touch_to_read_more));
				NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notManager.notify(78979, builder.build());

				Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorRetryException | AuthenticatorException | SecurityException | InterruptedException e)
			{
				// A bug notification is shown only once the bind-failure counter reaches 3.
				// Because incrementFailureCount starts an absent counter at 4, the very first
				// failure already returns 5.
				if (incrementFailureCount(account, "sync_bind_fail_count") >= 3)
				{
					Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
					BugNotification.BugNotificationBuilder notBuilder = new BugNotification.BugNotificationBuilder(context, e);
					notBuilder.setId(998);
					notBuilder.setHtml(e.getMessage() != null && e.getMessage().contains("</"));
					notBuilder.setText(R.string.touch_to_read_more);
					notBuilder.show();
				}
			}
			catch (Exception e)
			{
				Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				BugNotification.BugNotificationBuilder notBuilder = new BugNotification.BugNotificationBuilder(context, e);
				// Uses a fixed id, 999, so a later unexpected error replaces the earlier
				// notification. Messages that contain a closing tag are shown as HTML.
				notBuilder.setId(999);
				notBuilder.setHtml(e.getMessage() != null && e.getMessage().contains("</"));
				notBuilder.setText(R.string.touch_to_read_more);
				notBuilder.show();
			}
		}
		finally
		{
			// Always runs, so a log file opened above is closed even on early returns and on
			// exceptions.
			try {
				Logger.closeLogFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the package of the first authenticator whose type matches, or null if none does. A
	 * null result makes the package comparison in onPerformSync fail.
	 */
	private String getAuthenticatorPackage(String accountType) {
		final AuthenticatorDescription [] authenticatorTypes = accountManager.getAuthenticatorTypes();

		for (final AuthenticatorDescription authenticatorType : authenticatorTypes) {
			if(TextUtils.equals(authenticatorType.type, accountType)) {
				return authenticatorType.packageName;
			}
		}

		return null;
	}

	/**
	 * Binds to this app's account service and returns the first ServerSettings of the account's
	 * provider whose seriesName equals the argument. A new connection is opened on each attempt.
	 */
	public ServerSettings queryAccountService(Account account, String seriesName) throws RemoteException, AccountServiceException, ServiceUnavailableException, InterruptedException, TimeoutException
	{
		int retries = 3;
		while (true)
		{
			// The connection is bound to an intent limited to this package. The finally block
			// disconnects it after every attempt, including successful ones.
			FutureServiceConnection<AccountService> con = new ServiceConnection<>(getContext(), new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(getContext().getPackageName()), AccountService.Stub::asInterface);
			try
			{
				// The service wait uses a timeout of 100000 ms. Other exceptions, such as
				// TimeoutException, propagate without retry.
				return new FilteringIterator<ServerSettings>(con.service(100000l).accountData(account).provider().services(), settings -> seriesName.equals(settings.seriesName())).next();
			}
			catch (InterruptedException e)
			{
				if (retries > 0)
				{
					// Each InterruptedException is retried up to three times after a random 10–160
					// ms sleep. The fourth one is rethrown.
					Thread.sleep((long)(10 + Math.random() * 150));
				} else {
					throw e;
				}
				retries--;
			}
			finally
			{
				con.disconnect();
			}
		}
	}

	/**
	 * Decides from the active network and the DATASERVICES mask whether syncing is allowed. It
	 * returns false when there is no active network.
	 */
	public static boolean isNetworkAllowed(Context context, int flags, boolean manual, String backgroundDataSetting)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
		{
			return false;
		}

		final int type = networkInfo.getType();
		final int subtype = networkInfo.getSubtype();

		Logger.debug("org.dmfs.syncadapter.SyncAdapter", "background data setting: " + backgroundDataSetting + "  background data value:" + connectivityManager.getBackgroundDataSetting());
		Logger.debug("org.dmfs.syncadapter.SyncAdapter", "network type: " + type + "   newtork subtype: " + subtype + "   is connected: " + networkInfo.isConnected() + "   is available: " + networkInfo.isAvailable());

		// A network counts as usable when it is available and either connected or the background
		// data setting is empty. An unconnected but available network therefore passes when that
		// setting is empty.
		boolean networkAvailable = networkInfo.isAvailable() && (networkInfo.isConnected() || TextUtils.isEmpty(backgroundDataSetting));

		// Wi-Fi (bit 8) and Ethernet (bit 0x80) also pass when the network is available and the
		// background data setting is "exceptwifi", even if it is not connected.
		if (type == ConnectivityManager.TYPE_WIFI && (flags & 8) != 0)
		{
			return networkAvailable || (networkInfo.isAvailable() && "exceptwifi".equals(backgroundDataSetting));
		}

		// WiMAX uses bit 0x100 and Bluetooth uses bit 0x40. A type whose bit is clear falls
		// through to the highest-bit test at the end.
		if (type == ConnectivityManager.TYPE_WIMAX && (flags & 0x100) != 0)
		{
			return networkAvailable;
		}

		if (type == ConnectivityManager.TYPE_ETHERNET && (flags & 0x80) != 0)
		{
			return networkAvailable || (networkInfo.isAvailable() && "exceptwifi".equals(backgroundDataSetting));
		}

		if (type == ConnectivityManager.TYPE_BLUETOOTH && (flags & 0x40) != 0)
		{
			return networkAvailable;
		}

		// A mapped mobile subtype needs a usable network and its bit in the mask. An unmapped
		// subtype passes on the highest bit alone, without the availability test.
		if (type == ConnectivityManager.TYPE_MOBILE)
		{
			Integer subtypeFlag = subtypeFlags.get(subtype);
			return (networkAvailable && subtypeFlag != null && (flags & subtypeFlag) != 0) || (subtypeFlag == null && (flags & 0x80000000) != 0);
		}

		// any other connection type is only allowed if the highest flag bit is set
		if ((flags & 0x80000000) != 0)
		{
			// Reached for types with no dedicated bit, or whose bit is clear. With flags of -1
			// this always returns true.
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the sync is complete and false to have onPerformSync schedule a follow-up
	 * pass. Thrown exceptions are routed to the handlers in onPerformSync.
	 */
	protected abstract boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult, AuthConfig authConfig)
			throws Exception;

	/**
	 * Tell {@link #onPerformSync(Account, Bundle, String, ContentProviderClient, SyncResult)} to re-sync immediately.
	 */
	protected void requestResync()
	{
		// Read by onPerformSync only after doSync has returned true, and cleared again before the
		// next doSync.
		resyncRequested = true;
	}

	/**
	 * Check if the given account exists.
	 * 
	 * @param account
	 *            The {@link Account} to check.
	 * 
	 * @return <code>true</code> if the {@link Account} exists and is in the system, <code>false</code> otherwise.
	 */
	protected boolean accountExists(Account account)
	{
		// Compares by name and type among the accounts of the same type, so a removed account
		// gives false.
		Account[] accounts = accountManager.getAccountsByType(account.type);
		for (Account systemAccount : accounts)
		{
			if (systemAccount.name.equals(account.name) && systemAccount.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether we have all permissions to the given authority.
	 * 
	 * @param authority
	 *            An authority.
	 * @return <code>false</code> if permissions are insufficient, <code>true</code> otherwise.
	 */
	protected boolean checkPermissions(String authority)
	{
		AuthorityPermissionCheck permissionCheck = new AuthorityPermissionCheck(context, authority);

		// any element means insufficient permissions
		if (new AuthorityPermissionIterable(context, permissionCheck).iterator().hasNext())
		{
			// The permission iterable yields an element for each missing permission, so one
			// element is enough to refuse.
			Logger.error("org.dmfs.syncadapter.SyncAdapter", "insufficient permissions, not syncing");
			return false;
		}
		return true;
	}


	/**
	 * Returns milliseconds since the timestamp stored under the tag. A missing value gives 0, and
	 * an unparseable one leaves the full current time as the result.
	 */
	private long getElapsedSinceUserData(Account account, String tag)
	{
		final String savedTime = accountManager.getUserData(account, tag);
		final long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime;
		try
		{
			// For example, a timestamp stored 90,000,000 ms ago yields 90,000,000, which is logged
			// as 25 hours.
			elapsedTime = currentTime - (savedTime == null ? currentTime : Long.parseLong(savedTime));
		}
		catch (NumberFormatException e)
		{
			// nothing to do here
		}
		Logger.info("org.dmfs.syncadapter.SyncAdapter", "last successful sync was " + elapsedTime / 3600 / 1000 + " hours ago");
		return elapsedTime;
	}

	/**
	 * Always logs the error, but shows a notification only when it is needed, per the test below.
	 */
	private void reportConnectionError(Throwable e, Account account)
	{
		Logger.error("org.dmfs.syncadapter.SyncAdapter", "connection error: " + e.getMessage(), e);
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		long elapsedTime = getElapsedSinceUserData(account, "last_successfull_sync");
		// A notification is shown when the last success was more than three days ago (259,200,000
		// ms), or when the user enabled reporting of connection timeouts.
		if (elapsedTime > 3 * 24 * 3600 * 1000 || prefs.getBoolean("report_connection_timeouts", false))
		{
			BugNotification.BugNotificationBuilder builder = new BugNotification.BugNotificationBuilder(context);
			// The id and tag come from the message, so errors with the same message share one
			// notification. A null message is hashed as "null".
			builder.setId(String.valueOf(e.getMessage()).hashCode());
			builder.setDialogTitle(R.string.connection_error);
			builder.setTitle(R.string.connection_error);
			builder.setTicker(R.string.connection_error);
			builder.setHtml(true);
			builder.setMessage(context.getString(R.string.connection_error_message, e.getClass().getName() + ": " + e.getMessage(), account.name));
			builder.setText(R.string.touch_to_read_more);
			builder.setTag(e.getMessage());
			builder.show();
		}
	}

	/**
	 * Does nothing below Lollipop. Otherwise it replaces the alarm that fires this package's
	 * ACTION_SYNC activity intent.
	 */
	private void scheduleSyncAlarm(Context context, Account account) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		final AccountManager am = AccountManager.get(context);
		final String intervalStr = am.getUserData(account, "SYNCINTERVAL");
		ValueWithDefault<Long> valueDefault = new ValueWithDefault<>(Long::parseLong, new NullableValue<String>(intervalStr));
		// SYNCINTERVAL is read in milliseconds, with 12 hours (43,200,000) passed as the fallback
		// value.
		Long interval = valueDefault.value(12 * 60 * 60 * 1000l);
		Intent alarmIntent = new Intent(Intent.ACTION_SYNC);
		alarmIntent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels the earlier alarm first, so it is rebuilt rather than stacked. This works
		// because the pending intent uses the same request code and intent each time.
		alarmMgr.cancel(pendingIntent);
		// The first trigger is set two intervals ahead, then it repeats inexactly. With the
		// default, the first alarm is about 24 h out and then every 12 h.
		alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval * 2, interval, pendingIntent);
	}

	/**
	 * Increments the named counter in user data and returns the new value. The error is logged
	 * only when a counter was already stored.
	 */
	private int incrementFailureCount(Account account, String countername)
	{
		final String failures = accountManager.getUserData(account, countername);
		// An absent counter starts at 4, so the first recorded failure stores and returns 5.
		int n = 4;
		if (failures == null)
		{
			// no failures yet
			n = 4;
		}
		else
		{
			// A stored value that is not a number restarts the count from 0, so it becomes 1.
			n = 0;
			try
			{
				n = Integer.parseInt(failures);
			}
			catch (NumberFormatException e)
			{
				// ignore
			}
		}

		// The incremented value is written back before it is returned, so consecutive failures
		// build up across sync passes until a successful full sync resets it.
		n++;
		accountManager.setUserData(account, countername, Integer.toString(n));
		if (failures != null)
		{
			Logger.error("org.dmfs.syncadapter.SyncAdapter", "sync failed " + n + " time(s) in series. Failing counter: " + countername);
		}
		return n;
	}

}
