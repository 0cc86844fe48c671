/*
 * Runs a CalDAV or webcal sync for one account. doSync reads per-account settings from the account
 * manager and the app preferences, and refreshes the calendar list through syncCalendars when
 * asked to or when that list is stale. It then walks every local calendar and syncs its events
 * through a client built for that calendar. syncCalendars merges the server's calendar collections
 * into the local calendars table by inserting, updating or deleting rows, and records when it ran.
 * The public static switches are recomputed on each doSync and copied into EventHelper before any
 * event is read or written, so they always hold the latest sync's values.
 */
package org.dmfs.caldav.syncadapter;

import static android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER;
import static android.provider.CalendarContract.Calendars.CAL_ACCESS_READ;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import data.accounts.model.settings.ServerSettings;

import app.calendar.data.events.EventHelper;
import app.calendar.sync.CalendarStore;
import common.lib.calendarstore.CollectionInfo;
import common.lib.calendarstore.EventsEntityProvider;
import common.lib.calendarstore.LocalCollection;
import g.a.t.e_2;
import common.lib.content.calendars.columns.AccessColumn;
import common.lib.content.calendars.columns.ColorColumn;
import common.lib.content.calendars.columns.SyncEventsColumn;
import common.lib.content.calendars.columns.VisibleColumn;
import common.lib.content.calendars.columns.NameColumn;
import common.lib.content.calendars.columns.OwnerAccountColumn;
import common.lib.content.calendars.columns.UrlColumn;
import common.lib.content.calendars.tables.EventEntityFactory;
import common.lib.content.calendars.tables.EventsTableFactory;
import common.lib.content.model.Column;
import common.lib.content.model.ContentRow;
import common.lib.content.model.EntitySource;
import common.lib.content.model.Predicate;
import common.lib.content.model.batches.Batch;
import common.lib.content.model.keyed.StringKeyedSource;
import common.lib.content.model.operations.BulkUpdate;
import common.lib.content.model.operations.CollectionDelete;
import common.lib.content.model.operations.CollectionUpdate;
import common.lib.content.model.operations.StaticCollectionInsert;
import common.lib.content.model.predicates.AllOf;
import common.lib.content.model.predicates.EqualsPredicate;
import common.lib.content.model.predicates.IsNull;
import common.lib.content.model.projections.ProjectionColumns;
import common.lib.content.model.rowdata.KeyValue;
import common.lib.content.model.rowdata.ValueList;
import common.lib.content.model.tables.AccountEntitySource;
import common.lib.content.model.tables.EntityProvider;
import common.lib.content.model.views.ProjectedQuery;
import caldav.sync.CalDavSyncClient;
import caldav.sync.KeyStoreProvider;
import caldav.sync.UserAgentProvider;
import common.lib.davclient.auth.AuthState;
import caldav.sync.exceptions.DavException;
import caldav.sync.exceptions.HttpStatusException;
import common.lib.davclient.keys.SyncKeys;
import common.lib.davclient.reports.SyncCollectionReport;
import common.lib.davclient.services.DavServices;
import app.core.logging.Logger;
import common.lib.ordering.keys.ResourceSortKey;
import common.lib.remote.RemoteSource;
import common.lib.support.ClientSetup;
import common.lib.support.SingletonIterable;
import common.lib.support.filters.ResourceFilter;
import common.lib.support.filters.ResourceList;
import common.lib.support.operations.EventIntentOperation;
import app.syncadapter.BaseSyncAdapter;
import common.lib.syncer.CollectionSyncer;
import common.lib.syncer.RetryPolicy;
import shared.libs.utils.CertificateParser;
import common.lib.values.functions.ParseFunction;
import common.lib.values.optional.holders.PresentValue;
import common.lib.values.optional.holders.ValueHolder;
import app.core.values.single.parsed.ValueWithDefault;
import common.lib.values.single.ValueSupplier;
import common.lib.values.single.resolved.ResolvedValue;
import common.lib.values.sync.merge.SyncMerge;
import common.lib.values.sync.operations.BasicSyncOperationFactory;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.dmfs.android.davpush.registration.PushRegistration;
import org.dmfs.android.davpush.a.g_2;
import org.dmfs.android.davpush.subscription.PushSubscriber;
import org.dmfs.android.syncutils.SyncUtils;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.CalDavBools;
import org.dmfs.caldav.lib.CalDavStrings;
import org.dmfs.carddav.CardDavAccounts;
import org.dmfs.carddav.lib.CardDavStrings;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.MailAddresses;
import org.dmfs.dav.resources.OwnedResource;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.webcal.WebCalClient;
import org.dmfs.webcal.WebCalResource;


/**
 * Sync adapter for calendars. BaseSyncAdapter hands doSync the account's auth configuration, and
 * doSync's boolean result reports whether the event sync went through without failures.
 */
public class CalDavSyncAdapter extends BaseSyncAdapter {

	public static String packageName;

	/**
	 * Upper bound for one sync set: 200 on API 14 and later, 120 before. doSync divides it by the
	 * reduce factor and halves it to get the syncer batch size, e.g. 200 / 1 / 2 = 100.
	 */
	private final static int maxSyncSetSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120);

	/**
	 * These switches are overwritten by every doSync, from the account data or the default
	 * preferences, and are then copied into the EventHelper fields of the same name.
	 */
	public static boolean syncAttendees = false;

	public static boolean removeZeroAlarms = false;

	public static boolean enforceDtend = false;

	public static boolean fixEventState = false;

	public static boolean reportBrokenEvents = false;

	public static boolean addAppleDefaultAlarm = false;

	/**
	 * Starts true on API 16 and later, and doSync clears it when the events table lacks the custom
	 * app columns.
	 */
	public static boolean supportsAttachments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	public CalDavSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Returns true without syncing events in three cases: the account has no caldav service, the
	 * permissions check fails, or only a collection sync was requested. Otherwise the result
	 * combines every calendar's syncer outcome with the error flags reported by the clients.
	 */
	@Override
	public boolean doSync(final Account account, final Bundle extras, final String authority, ContentProviderClient provider, SyncResult syncResult, final AuthConfig authConfig) throws Exception
	{

		ServerSettings serverSettings;
		try
		{
			// queryAccountService throws NoSuchElementException when the account has no caldav
			// service. The handler then sets the authority's syncable state to 0, which keeps the
			// platform from scheduling further syncs for this account and authority pair.
			serverSettings = queryAccountService(account, "caldav");
		}
		catch (NoSuchElementException e)
		{
			// if the service doesn't exist we should disable sync for this
			// account/authority pair
			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "no carddav");
			ContentResolver.setIsSyncable(account, authority, 0);
			return true;
		}

		if (!checkPermissions(authority))
		{
			return true;
		}

		// push is enabled by the account setting or, if that is missing, by the default setting
		String enablePush = accountManager.getUserData(account, "enable_push");
		// A stored value is parsed as it stands, so any stored string other than true turns push
		// off. Only a missing value falls back to the resource default.
		boolean pushEnabled = Boolean.parseBoolean(enablePush) || enablePush == null && Boolean.parseBoolean(context.getString(CalDavStrings.default_enable_push));

		PushRegistration registration = new PushRegistration(context, account, authority);
		registration.subscribe(7*24*3600);

		Resources res = context.getResources();
		String urlString = null;

		Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", CertificateParser.join(", ", extras.keySet()));

		// preEmpt and fakeUserAgent are read this early because syncCalendars may run before the
		// per-calendar setup.
		boolean preEmpt = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		String fakeUserAgent = accountManager.getUserData(account, "fake_user_agent");

		boolean doCollectionSync = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
		// An initialize request refreshes the calendar list and then continues into the event
		// sync. An explicit collection-sync request stops once the list is refreshed.
		if (doCollectionSync || extras.getBoolean("initialize", false))
		{
			syncCalendars(serverSettings, account, authority, authConfig, fakeUserAgent, preEmpt);
			if (doCollectionSync)
			{
				return true;
			}
		}

		// determine whether we need to sync all the collections again
		String lastSyncCollection = accountManager.getUserData(account, "last_calendar_collection_sync");

		// The collection sync runs again when the stored timestamp is missing or non-numeric, or
		// when it lies more than 86,400,000 ms in the past. For example, a stamp of 1,000,000 at a
		// current time of 90,000,000 gives 87,400,000 < 90,000,000, so the calendars are resynced.
		if (lastSyncCollection == null || !TextUtils.isDigitsOnly(lastSyncCollection) || Long.parseLong(lastSyncCollection) + 24 * 60 * 60 * 1000L < System.currentTimeMillis())
		{
			// if no information is available or the information is too old, sync the collections before syncing the
			// entries
			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "syncing collections");
			syncCalendars(serverSettings, account, authority, authConfig, fakeUserAgent, preEmpt);
		}

		boolean isUpload = extras.getBoolean("upload", false);
		boolean pendingOperations = extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", false);

		Logger.trace("org.dmfs.caldav.syncadapter.SyncAdapter", "Sync pending operations ... " + pendingOperations);

		// A sync counts as long term when the extras ask for the long_term window, when the user
		// started it manually, or when both settings and backoff are ignored.
		boolean manualSync = "long_term".equals(extras.get("sync_window")) || extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)
				|| (extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false) && extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false));

		Logger.trace("org.dmfs.caldav.syncadapter.SyncAdapter", "is Upload: " + isUpload);

		boolean longTermSyncEnabled = Boolean.parseBoolean(accountManager.getUserData(account, "long_term_sync"));

		if (longTermSyncEnabled)
		{
			// see if we need to run the long term sync job
			ParseFunction<String, Long> parseLastSync = Long::parseLong;
			// The timestamp falls back to 0 when none is stored, so the first check after enabling
			// long-term sync always passes. With the default interval of 604,800,000 ms, a run
			// stamped at T makes every sync after T + 604,800,000 a long-term one.
			long lastLongTermSync = new ValueWithDefault<>(parseLastSync, new ValueHolder<>(accountManager.getUserData(account, "last_calendar_long_term_sync"))).value(0L);
			ParseFunction<String, Long> parseInterval = Long::parseLong;
			manualSync |= lastLongTermSync
					+ new ValueWithDefault<>(parseInterval, new ValueHolder<>(accountManager.getUserData(account, "long_term_sync_interval"))).value(7 * 24 * 3600 * 1000L)
					< System.currentTimeMillis();
		}

		SharedPreferences defaultPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// A value stored on the account wins. Without one, the app preference applies, with a
		// default of true for attendees and the boolean resource for the Apple default alarm.
		syncAttendees = accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees")) : defaultPrefs
				.getBoolean("sync_attendees", true);
		removeZeroAlarms = defaultPrefs.getBoolean("remove_0_alarms", false);
		fixEventState = defaultPrefs.getBoolean("fix_event_state", true);
		addAppleDefaultAlarm = (accountManager.getUserData(account, "add_apple_default_alarm") != null) ? Boolean.parseBoolean(accountManager.getUserData(account, "add_apple_default_alarm"))
				: defaultPrefs.getBoolean("add_apple_default_alarm", res.getBoolean(CalDavBools.add_apple_default_alarm));

		// ICalendarSupport is initialised here, before any calendar data is parsed during this
		// sync.
		ICalendarSupport.init(context);

		urlString = accountManager.getUserData(account, "URL");

		enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
		reportBrokenEvents = defaultPrefs.getBoolean("report_broken_events", false);

		// determine whether we run the long term job
		manualSync &= !extras.getBoolean("initialize", false);

		// An initialize request clears manualSync just above. The first sync after setup therefore
		// always uses the regular ranges and never stamps last_calendar_long_term_sync.
		String syncRange;
		String syncRangeFuture;

		boolean disableShortTerm = false;

		// A long-term run reads its own ranges and its own sync-everything switch. It stamps its
		// start time before any calendar is synced, so even a failed run counts toward the
		// interval.
		if (manualSync)
		{
			// it's a "long term" sync, so sync for long term range
			syncRange = accountManager.getUserData(account, "long_term_sync_range_past");
			syncRangeFuture = accountManager.getUserData(account, "long_term_sync_range_future");
			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "running long term sync");

			String syncEverythingLongTerm = accountManager.getUserData(account, "sync_everything_long_term");

			// An explicit account value decides. The boolean resource applies only when that value
			// is absent, and the regular branch below follows the same rule.
			disableShortTerm = (syncEverythingLongTerm != null && Boolean.parseBoolean(syncEverythingLongTerm))
					|| (syncEverythingLongTerm == null && res.getBoolean(CalDavBools.sync_everything_long_term));

			// remember the time we ran the long term job
			accountManager.setUserData(account, "last_calendar_long_term_sync", Long.toString(System.currentTimeMillis()));
		}
		else
		{
			syncRange = accountManager.getUserData(account, "SYNCRANGEPAST");
			syncRangeFuture = accountManager.getUserData(account, "SYNCRANGEFUTURE");
			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "running regular sync");

			String syncEverythingRegular = accountManager.getUserData(account, "sync_everything_regular");

			disableShortTerm = (syncEverythingRegular != null && Boolean.parseBoolean(syncEverythingRegular))
					|| (syncEverythingRegular == null && res.getBoolean(CalDavBools.sync_everything_regular));
		}

		long rangeBeforeMillis;
		long rangeAfterMillis;

		try
		{
			// Ranges are millisecond offsets. A missing or non-numeric value makes parseLong throw
			// NumberFormatException, and the string resource default is used instead.
			rangeBeforeMillis = Long.parseLong(syncRange);
		}
		catch (NumberFormatException e)
		{
			rangeBeforeMillis = Long.parseLong(context.getString(CalDavStrings.sync_range_past_default));
		}

		try
		{
			rangeAfterMillis = Long.parseLong(syncRangeFuture);
		}
		catch (NumberFormatException e)
		{
			rangeAfterMillis = Long.parseLong(context.getString(CalDavStrings.sync_range_future_default));
		}

		packageName = context.getPackageName();

		Time rangeAfter = new Time("UTC");
		Time rangeBefore = new Time("UTC");

		// Offsets are measured from today's midnight UTC, so the window moves once per day rather
		// than on every sync. For example, a past range of 2,592,000,000 ms (30 days) starts 30
		// days before today's midnight.
		Time now = new Time("UTC");
		now.setToNow();
		now.hour = 0;
		now.minute = 0;
		now.second = 0;

		rangeBefore.set(now.toMillis(false) - rangeBeforeMillis);

		rangeAfter.set(now.toMillis(false) + rangeAfterMillis);

		if (disableShortTerm)
		{
			// always sync all events if the corresponding setting is enabled
			Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "syncing entire calendar");
			// Null bounds mean an unbounded window, both for the CalDAV clients and for the
			// LocalCollection built from these values.
			rangeAfter = null;
			rangeBefore = null;
		}

		String username = accountManager.getUserData(account, "USER");
		// The account is read-only when its RO flag is set or when the force_account_read_only
		// resource is true. SRO only matters together with read-only, as propertiesOnly below
		// shows.
		boolean readOnlyAccount = Boolean.parseBoolean(accountManager.getUserData(account, "RO"))
				|| Boolean.parseBoolean(getContext().getString(CardDavStrings.force_account_read_only));
		boolean readPropertiesOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

		KeyStoreProvider keyStoreProvider;

		X509Certificate cert = null;

		String certString = accountManager.getUserData(account, "CERT");

		// move a pending certificate into the key store, keep it only if that fails
		if (certString != null)
		{
			try
			{
				// On success the certificate moves into the shared key store, the account entry is
				// cleared and cert becomes null, so the per-calendar setup no longer applies it.
				// On any failure cert stays set and is handed to every client of this sync.
				cert = CertificateParser.parse(certString);
				keyStoreProvider = new KeyStoreProvider(getContext());
				keyStoreProvider.addCertificate(cert);
				keyStoreProvider.save();

				accountManager.setUserData(account, "CERT", null);
				cert = null;
			}
			catch (Exception e)
			{
				// keep the certificate for this sync
			}
		}

		// reduce size of sync set if requested
		int factor = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		// Worked examples: an unset or 0 factor becomes 1, giving a batch size of 100 with a limit
		// of 200. A factor of 150 is capped to 200 / 2 = 100, giving a batch size of 200 / 100 / 2
		// = 1.
		if (factor == 0) // default value is 0, so it's not set
		{
			factor = 1;
		}
		else
		{
			if (2 * factor > maxSyncSetSize)
			{
				// no need to further reduce
				factor = maxSyncSetSize / 2;
			}
		}

		if (factor > 1)
		{
			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "reducing sync set by factor " + factor);
		}

		CalendarStore store = new CalendarStore(context, account.name, account.type);

		try
		{
			// checkAttendeesTable throws when the table lacks the expected columns. Attendee sync
			// is then off for this run, and a bug notification lists the columns that were found.
			if (syncAttendees)
			{
				store.checkAttendeesTable();
			}
		}
		catch (Exception e)
		{
			// the attendees table exists, but doesn't provide the corresponding columns
			String columns = store.dumpAttendeeColumns();

			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "broken attendees table detected, disabling attendee sync");
			BugNotification.Builder notification = new BugNotification.Builder(context);
			notification.setMessage("Broken Attendees table detected\nAvailable colums: " + columns);
			notification.setTag("brokenattendees");
			notification.show();
			syncAttendees = false;
		}

		store.resetDirty();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// The column check only happens on API 16 and later, which matches the initial value
			// of supportsAttachments.
			if (!store.supportsCustomApps())
			{
				Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "customAppPackge and/or customAppUri column missing - disabling attachment sync");
				supportsAttachments = false;
			}
		}

		// the event readers and writers follow this sync's switches
		EventHelper.syncAttendees = syncAttendees;
		EventHelper.removeZeroAlarms = removeZeroAlarms;
		EventHelper.enforceDtend = enforceDtend;
		EventHelper.fixEventState = fixEventState;
		EventHelper.reportBrokenEvents = reportBrokenEvents;
		EventHelper.addAppleDefaultAlarm = addAppleDefaultAlarm;
		EventHelper.supportsAttachments = supportsAttachments;

		// use_compat_sync_method forces ctag comparison with a full listing, even when the server
		// offers sync-collection.
		boolean useCompatCalendarSync = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

		// One SyncUtils serves as the sync listener for every calendar's client and is finished
		// once, after the loop.
		SyncUtils syncManager = new SyncUtils(context, "ignored_", authority, account);

		// The app-wide key store. It is used by clients whose server settings carry no key store
		// of their own, and by the push registration after the loop.
		KeyStore keyStore = new KeyStoreProvider(context).keyStore;

		// When either value is null, no calendar is synced and doSync returns true.
		if (SyncKeys.PENDING_OPERATIONS != null && DavServices.Defaults.instance != null)
		{
			// This state is shared across the loop. It holds the push details of the last calendar
			// that offers a push topic, the auth scheme and state of the first calendar that
			// passed the DAV check, and the success and error flags combined into the result.
			CalendarStore.CalendarRecord[] calendars = store.readCalendars();
			URI pushUri = null;
			Map<URI, g_2> pushTopics = null;
			String authScheme = null;
			boolean success = true;
			boolean hasErrors = false;
			AuthState authState = null;

			for (CalendarStore.CalendarRecord calendar : calendars)
			{
				CalDavSyncClient davClient = null;
				try
				{
					// On API 17 and later, local events of this calendar that have no sync id, no
					// original sync id and no isOrganizer value get isOrganizer set to 1. This
					// runs before the visibility check, so hidden calendars are updated too.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						// set isOrganizer on the local events of this calendar
						ContentProviderClient eventsClient = context.getContentResolver().acquireContentProviderClient(authority);
						EventsTableFactory eventsTableFactory = new EventsTableFactory();
						EventsEntityProvider eventsProvider = new EventsEntityProvider<>(account, eventsTableFactory);
						AccountEntitySource eventsSource = new AccountEntitySource<>(account, eventsProvider);
						Batch batch = new Batch();
						KeyValue isOrganizer = new KeyValue<>("isOrganizer", "1");
						Predicate[] predicates = new Predicate[4];
						predicates[0] = new EqualsPredicate("calendar_id", calendar.id);
						predicates[1] = new IsNull("_sync_id");
						predicates[2] = new IsNull("original_sync_id");
						predicates[3] = new IsNull("isOrganizer");
						AllOf selection = new AllOf(predicates);
						BulkUpdate update = new BulkUpdate<>(eventsSource, isOrganizer, selection);
						batch.with(new SingletonIterable(update)).commit(eventsClient);
						eventsClient.release();
					}

					if (!calendar.visible)
					{
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "skipping " + calendar.url);
						continue;
					}

					// A calendar counts as dirty only when it has deleted events and the account
					// may write.
					boolean dirty = store.hasDeletedEvents(calendar.id) & !readOnlyAccount;

					// Upload-triggered syncs skip clean calendars unless the run is long term or
					// carries pending operations.
					if (isUpload && !dirty && !manualSync && !pendingOperations)
					{
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "not performing upload sync for clean calendar " + calendar.name);
						continue;
					}

					// A pending-operations run only visits calendars that have pending operations
					// stored in their sync data.
					if (pendingOperations && (calendar.syncData == null || calendar.syncData.get(SyncKeys.PENDING_OPERATIONS) == null))
					{
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no pending opertaions to sync on " + calendar.name + ", skipping");
						continue;
					}

					String calendarUrl = calendar.url;
					// A missing syncId becomes an empty string, so the token comparisons below
					// never meet null.
					String syncToken = calendar.syncId == null ? "" : calendar.syncId;
					if (calendarUrl.startsWith("https://caldav.calendar.yahoo.com"))
					{
						calendarUrl = calendarUrl.replaceAll("%25", "%");
					}

					Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + syncToken);
					Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "Syncing calendar '" + calendar.name + "' with id " + calendar.id + " at " + calendarUrl + " for " + username);

					boolean isWebcal;
					if (!calendarUrl.startsWith("webcal"))
					{
						if (calendarUrl.startsWith("caldav"))
						{
							davClient = new CalDavSyncClient("http" + calendarUrl.substring(6), rangeBefore, rangeAfter);
						}
						else
						{
							davClient = new CalDavSyncClient(calendarUrl, rangeBefore, rangeAfter);
						}
						isWebcal = false;
					}
					else
					{
						davClient = new WebCalClient(context, "http" + calendarUrl.substring(6));
						isWebcal = true;
					}

					if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) || cert != null)
					{
						davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
					}

					// A push subscriber is attached only when a registration token exists and push
					// is enabled.
					String pushToken = registration.getToken(account);
					if (pushToken != null && pushEnabled)
					{
						davClient.setPushSubscriber(new PushSubscriber(pushToken));
					}

					// An account-specific key store takes precedence over the shared one and
					// always switches on paranoid TLS. Without one, the paranoid_tls account flag
					// decides.
					KeyStore accountKeyStore = serverSettings.getKeyStore();
					davClient.setKeyStore(accountKeyStore != null ? serverSettings.getKeyStore() : keyStore);
					davClient.setParanoidTls(serverSettings.getKeyStore() != null || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
					davClient.setDavPushEnabled(pushEnabled);

					// webcal calendars only get credentials in webcal accounts
					if (!calendarUrl.startsWith("webcal") || urlString != null && urlString.startsWith("webcal"))
					{
						davClient.setAuthentication(authConfig);
						davClient.setCredentials(authConfig.getCredentials(), preEmpt);
					}

					davClient.setAccountConfig(CardDavAccounts.forAccount(context, account));
					davClient.setSyncListener(syncManager);

					try
					{
						// The account timeout is tried first, then the resource default. A missing
						// or non-numeric value makes parseInt throw and moves on to the next
						// option, and if both fail the client keeps its own timeout.
						davClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
					}
					catch (Exception e)
					{
						try
						{
							davClient.setSocketTimeout(Integer.parseInt(getContext().getString(CalDavStrings.default_socket_timeout)));
						}
						catch (Exception e2)
						{
							// leave default timeout
						}
					}

					// A non-empty fake_user_agent replaces the default agent, and in that case no
					// UserAgentProvider is passed.
					if (TextUtils.isEmpty(fakeUserAgent))
					{
						davClient.setUserAgent(context.getString(CalDavStrings.default_user_agent), new UserAgentProvider(context));
					}
					else
					{
						davClient.setUserAgent(fakeUserAgent, null);
					}

					// Writing is enabled only for writable accounts. Read-only accounts still
					// download server changes.
					if (!readOnlyAccount)
					{
						davClient.enableWriting();
					}
					else
					{
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "one-way-sync enabled - syncing read only");
					}

					if (cert != null)
					{
						davClient.setCertificate(cert);
					}

					// the first calendar determines the authentication, the following ones reuse it
					if (authScheme == null)
					{
						// When the DAV check fails, authScheme stays null, so the next calendar
						// performs the check again and may become the one that sets the shared
						// auth state.
						if (!davClient.checkDavSupport())
						{
							Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "url check failed");
							continue;
						}
						authScheme = davClient.getAuthScheme();
						authState = davClient.getAuthState();
					}
					else
					{
						davClient.setAuthState(authState);
					}

					// Once Basic is known, the client sends credentials with every request instead
					// of waiting for a challenge.
					if ("BASIC".equalsIgnoreCase(authScheme))
					{
						davClient.setPreemptiveAuth(true);
					}

					AbstractCalendarResource resource;
					boolean readOnly;
					try
					{
						resource = davClient.loadCalendarResource();
						// A calendar is writable when the resource reports the all, write,
						// write-content or write-acl privilege. A resource without privilege
						// information counts as read-only.
						readOnly = !(resource instanceof Privileged && (((Privileged) resource).supportsPrivilege(Privileged.Privilege.all)
								|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write)
								|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write_content)
								|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write_acl)));

						if (authScheme == null)
						{
							authScheme = davClient.getAuthScheme();
							// This covers the case where no scheme has been negotiated yet and the
							// calendar looks read-only while password credentials are configured.
							// The resource is then loaded again with preemptive authentication and
							// its privileges are evaluated anew.
							if (authScheme == null && readOnly && authConfig instanceof Password)
							{
								Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "still not authenticated, enabling preemptive authentication");
								davClient.setPreemptiveAuth(true);
								resource = davClient.loadCalendarResource();
								readOnly = !(resource instanceof Privileged && (((Privileged) resource).supportsPrivilege(Privileged.Privilege.all)
										|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write)
										|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write_content)
										|| ((Privileged) resource).supportsPrivilege(Privileged.Privilege.write_acl)));
							}
							authScheme = davClient.getAuthScheme();
						}
					}
					catch (HttpStatusException e)
					{
						// A status error while loading the resource skips only this calendar, and
						// the loop continues with the next one.
						Logger.trace("org.dmfs.caldav.syncadapter.SyncAdapter", "could not get calendar info", e);
						continue;
					}

					// upload pending operations first
					if (!calendar.url.startsWith("webcal"))
					{
						// Pending operations are uploaded before anything is fetched. An upload
						// failure is only logged, so the regular sync still goes ahead.
						if (calendar.syncData != null && calendar.syncData.get(SyncKeys.PENDING_OPERATIONS) != null)
						{
							try
							{
								davClient.uploadPendingOperations(calendar.syncData.get(SyncKeys.PENDING_OPERATIONS));
								store.setCalendarSyncEvents(calendar.id, null);
								store.commitPendingBatches();
							}
							catch (Exception e)
							{
								Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "can't update calendar ", e);
							}
						}
					}

					if (pendingOperations)
					{
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "not continuing after syncing pending operations");
						continue;
					}

					// Collections that neither support VEVENT nor support only VTIMEZONE are
					// skipped. syncCalendars applies the same filter when it decides which
					// collections to keep.
					if (!resource.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT)
							&& !resource.onlySupportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
					{
						Logger.warn("org.dmfs.caldav.syncadapter.SyncAdapter", "calendar does not support VEVENT component");
						continue;
					}

					// Push details come only from a CalDavCalendarResource. The last such calendar
					// in the loop provides the transports and subscribe URL used for registration
					// after the loop.
					String pushKey = resource.getPushTopic();
					if (pushKey != null && resource instanceof CalDavCalendarResource)
					{
						registration.addTopic(pushKey, Long.toString(calendar.id));
						pushTopics = ((CalDavCalendarResource) resource).getPushTransports();
						pushUri = ((CalDavCalendarResource) resource).getPushSubscribeUrl();
					}

					LocalCollection localCollection;
					boolean usedSyncCollection;
					// With sync-collection, equal non-empty tokens skip the calendar when it is
					// read-only or clean. If it is dirty, the client state is reset so that only
					// local changes are uploaded. Otherwise the changes since syncToken are
					// fetched, and the calendar is still skipped when the new token equals the old
					// one and nothing is dirty.
					if (resource.supportsReport(SyncCollectionReport.Definition.REPORT) && !useCompatCalendarSync)
					{
						// sync-collection is supported, compare the sync-tokens
						String remoteToken = resource.getSyncState();
						if (!TextUtils.isEmpty(remoteToken) && remoteToken.equals(syncToken) && (readOnlyAccount || readOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, sync-token did not change & collection is read only");
							continue;
						}
						if (!TextUtils.isEmpty(remoteToken) && remoteToken.equals(syncToken) && !dirty)
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & sync-token did not change");
							continue;
						}
						if (!TextUtils.isEmpty(remoteToken) && remoteToken.equals(syncToken))
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection for upload");
							davClient.resetSyncState();
							localCollection = new LocalCollection(store, calendar.id, null, null);
						}
						else
						{
							Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + syncToken);
							localCollection = new LocalCollection(store, calendar.id, null, null);
							davClient.fetchChanges(syncToken, false, false);
							String newToken = davClient.getNewSyncToken();
							if (!TextUtils.isEmpty(newToken) && newToken.equals(syncToken) && !dirty)
							{
								Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & sync-token did not change");
								continue;
							}
							// Client errors are collected across calendars and make the final
							// result false, even when every syncer succeeds.
							hasErrors |= davClient.hadErrors();
						}
						usedSyncCollection = true;
					}
					else
					{
						// compare the ctags
						String ctag = resource.getSyncState();
						// Ctag equality is trusted only for ctags longer than two characters.
						// Long-term runs ignore an unchanged ctag on writable calendars and fetch
						// everything again.
						if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && (readOnlyAccount || readOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, ctag did not change & collection is read only");
							continue;
						}
						if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && !dirty && !manualSync)
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & ctag did not change");
							continue;
						}
						if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && isUpload && !manualSync)
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection");
							davClient.resetSyncState();
							localCollection = new LocalCollection(store, calendar.id, null, null);
						}
						else
						{
							// Webcal and compat syncs request a full listing and compare it
							// against the whole local calendar. Otherwise the local side is
							// limited to the same window as the server query, but only when the
							// server allows calendar-query.
							boolean fullListing = useCompatCalendarSync || isWebcal;
							davClient.fetchChanges(null, false, fullListing);
							if (!useCompatCalendarSync && !isWebcal && davClient.isCalendarQueryAllowed())
							{
								localCollection = new LocalCollection(store, calendar.id, rangeBefore, rangeAfter);
							}
							else
							{
								localCollection = new LocalCollection(store, calendar.id, null, null);
							}
						}
						usedSyncCollection = false;
					}

					RemoteSource remoteSource = new RemoteSource(davClient);
					boolean readOnlySync = readOnlyAccount || readOnly;
					boolean propertiesOnly = readOnlyAccount && readPropertiesOnly;
					CollectionInfo collectionInfo = new CollectionInfo(resource);
					collectionInfo.setState(calendar.syncState);
					// A read-only sync applies when either the account or the calendar is
					// read-only. A properties-only sync needs both a read-only account and the SRO
					// flag.
					CollectionSyncer syncer = new CollectionSyncer(remoteSource, localCollection, readOnlySync, propertiesOnly, collectionInfo);
					syncer.setBatchSize(maxSyncSetSize / factor / 2);
					boolean successful = syncer.sync(new RetryPolicy(1), 3000);

					// The account may have been removed while the network sync ran. Returning
					// before commit leaves the local tables untouched.
					if (!accountExists(account))
					{
						Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
						return true;
					}

					syncer.commit();
					// When the client reports more results, another sync is requested so that the
					// rest is fetched in a later run.
					boolean needsResync = davClient.isMoreResults();

					if (needsResync)
					{
						requestResync();
					}

					success &= successful;

					String newSyncState;
					if (usedSyncCollection)
					{
						newSyncState = davClient.getNewSyncToken();
					}
					else
					{
						newSyncState = resource.getSyncState();
					}

					// The new token or ctag is stored only after a successful sync that changed
					// it, so a failed run starts again from the old state.
					if (!TextUtils.isEmpty(newSyncState) && !newSyncState.equals(calendar.syncId) && successful)
					{
						store.setCalendarSyncId(calendar.id, newSyncState, true);
						store.commitPendingBatches();
					}

					String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
					// Color and name follow the server unless the account turns off
					// sync_color_and_name or a webcal resource keeps its local properties. Only
					// values that differ from the local ones are written.
					if (successful && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName))
							&& !(resource instanceof WebCalResource && ((WebCalResource) resource).keepsLocalProperties()))
					{
						Integer color = resource.getColor();
						String displayName = resource.getDisplayName();
						if (color != null && color.intValue() != calendar.color)
						{
							store.setCalendarColor(calendar.id, color.intValue());
						}
						if (displayName != null && !displayName.equals(calendar.name))
						{
							store.renameCalendar(calendar.id, displayName);
						}
					}

					// The visible flag is written from this sync's writability, so a calendar
					// found read-only is stored as not visible.
					store.setCalendarVisible(calendar.id, !readOnly);
					if (!calendar.syncState.equals(resource.getCapabilities()))
					{
						store.setCalendarSyncState(calendar.id, resource.getCapabilities());
					}
					store.commitPendingBatches();
				}
				catch (DavException e)
				{
					// A DAV protocol error turns off event sync for this calendar only.
					Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
					store.setCalendarSyncEvents(calendar.id, false);
					store.commitPendingBatches();
				}
				catch (HttpStatusException e)
				{
					// Status 403 and 410 turn off event sync for this calendar. Any other status
					// aborts the whole sync for a CalDAV calendar and is ignored for a webcal one.
					if (e.statusCode == 403)
					{
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
						store.setCalendarSyncEvents(calendar.id, false);
						store.commitPendingBatches();
					}
					else if (e.statusCode != 410)
					{
						if (!calendar.url.startsWith("webcal"))
						{
							throw e;
						}
					}
					else
					{
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
						store.setCalendarSyncEvents(calendar.id, false);
						store.commitPendingBatches();
					}
				}
				finally
				{
					if (davClient != null)
					{
						// Each calendar's client is closed whether the calendar was synced,
						// skipped by continue or failed.
						davClient.close();
					}
				}
				// Reached only when the body finishes without continue. A skipped calendar does
				// not get this extra commit.
				store.commitPendingBatches();
			}

			// finish runs once, after every calendar has used the shared listener.
			syncManager.finish();

			if (!accountExists(account))
			{
				Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during commit");
				return true;
			}

			// Registration uses the shared key store and the push details collected in the loop.
			// registration.commit below runs even when push is off or no topic was found.
			if (pushUri != null && pushEnabled)
			{
				registration.register(pushTopics, pushUri, keyStore,
						!Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) ? null : new AllowAllHostnameVerifier(),
						new PushAuthenticator(this, authConfig));
			}
			registration.commit();
			// FULLSYNC is reset after every completed pass, even when some calendars failed.
			accountManager.setUserData(account, "FULLSYNC", "false");
			// Any calendar whose syncer reported failure, or any client error, makes the result
			// false.
			return success && !hasErrors;
		}

		return true;
	}

	/**
	 * Rebuilds the local calendar list from the server's collections. On success it stamps
	 * last_calendar_collection_sync and marks the authority syncable; on any failure it only logs,
	 * so the stale stamp makes doSync call it again.
	 */
	private void syncCalendars(final ServerSettings serverSettings, final Account account, final String authority, final AuthConfig authConfig, final String fakeUserAgent, final boolean preEmpt)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// The account's server URI is the discovery root. A webcal root returns at once because it
		// has no collections to discover.
		String baseUrl = serverSettings.getUri().toASCIIString();
		Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "url " + baseUrl);

		if (baseUrl.startsWith("webcal"))
		{
			// webcal accounts have no collections to sync
			return;
		}

		CalDavSyncClient davClient = new CalDavSyncClient(getContext(), baseUrl);

		try
		{
			// This uses the same timeout fallback as the per-calendar clients: the account value
			// first, then the resource default, then the client's own timeout.
			davClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
		}
		catch (Exception e)
		{
			try
			{
				davClient.setSocketTimeout(Integer.parseInt(getContext().getString(CalDavStrings.default_socket_timeout)));
			}
			catch (Exception e2)
			{
				// leave default timeout
			}
		}

		if (!TextUtils.isEmpty(fakeUserAgent))
		{
			davClient.setUserAgent(fakeUserAgent, null);
		}
		else
		{
			davClient.setUserAgent(context.getString(CalDavStrings.default_user_agent), new UserAgentProvider(context));
		}

		String disableSSLHostnameCheck = accountManager.getUserData(account, "no_hostname_verification");
		if (Boolean.parseBoolean(disableSSLHostnameCheck))
		{
			davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
		}

		// use the account's KeyStore if there is one
		davClient.setKeyStore(serverSettings.getKeyStore() != null ? serverSettings.getKeyStore() : new KeyStoreProvider(context).keyStore);

		// Paranoid TLS follows the same rule as in event sync: an account key store or the
		// paranoid_tls flag turns it on.
		boolean paranoidTls = serverSettings.getKeyStore() != null || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls"));
		davClient.setParanoidTls(paranoidTls);

		davClient.setAccountConfig(CardDavAccounts.forAccount(context, account));
		davClient.setAuthentication(authConfig);

		davClient.setCredentials(authConfig.getCredentials(), preEmpt);

		// The provider client is released in finally on every path, including the early returns
		// inside the try.
		ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(authority);

		ClientSetup.init();

		EntitySource localEntitySource = new AccountEntitySource<>(account, new EntityProvider<>(account, new EventEntityFactory()));

		List<AbstractCalendarResource> collections;
		try
		{
			// Discovery starts at the raw path of the base URL. An empty result returns early,
			// without stamping the collection sync time or marking the authority syncable.
			String hostPath = URI.create(baseUrl).getRawPath();
			collections = davClient.findCalendars(hostPath);

			if (collections.isEmpty())
			{
				return;
			}

			Collections.sort(collections, new Comparator<AbstractCalendarResource>()
			{
				@Override
				public int compare(AbstractCalendarResource object1, AbstractCalendarResource object2)
				{
					return object1.getUri().compareTo(object2.getUri());
				}
			});

			// match local calendars (by sync id) with the remote collections that support events
			SyncMerge merge = new SyncMerge<>(new ProjectedQuery<>(new StringKeyedSource<>("_sync_id", localEntitySource.view(provider)),
					new ProjectionColumns<>("_id", "_sync_id", "calendar_color", "ownerAccount", "name")),
					new ResourceFilter<>(resource -> resource.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT)
							|| resource.onlySupportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE), new ResourceList<>(collections, new ResourceSortKey<>())),
					// adjust the url to fit the local version
					(entity, remote) -> ((String) entity.values().mapped("_sync_id", url -> "http" + url.substring("caldav".length())).value())
							.compareTo(remote.getUri().toString()));

			// Each merge event yields exactly one operation. It is a delete when only the local
			// calendar exists, an insert when only the remote one exists, and an update otherwise.
			BasicSyncOperationFactory operationFactory = new BasicSyncOperationFactory<>(event -> {
				if (!event.remote().isPresent())
				{
					// the remote collection is gone
					ContentRow localEntity = event.local().value();
					CollectionDelete delete = new CollectionDelete<>(localEntity);
					return new PresentValue<>(delete);
				}
				if (!event.local().isPresent())
				{
					// a new remote collection
					AbstractCalendarResource remote = event.remote().value();
					String localUrl = remote.getUri().toString();
					if (remote instanceof CalDavCalendarResource)
					{
						localUrl = "caldav" + localUrl.substring("http".length());
					}
					else if (remote instanceof WebCalResource)
					{
						localUrl = "webcal" + localUrl.substring("http".length());
						((WebCalResource) remote).attachContext(context);
					}

					// For new calendars, writability requires the all, write or write-content
					// privilege. A resource without privileges is read-only and gets read access
					// instead of owner access.
					boolean readOnly;
					if (remote instanceof Privileged)
					{
						Privileged propertyResource = (Privileged) remote;
						readOnly = !(propertyResource.supportsPrivilege(Privileged.Privilege.all) || propertyResource.supportsPrivilege(Privileged.Privilege.write)
								|| propertyResource.supportsPrivilege(Privileged.Privilege.write_content));
					}
					else
					{
						readOnly = true;
					}

					Column[] columns = new Column[7];
					// The owner column is resolved from the owner's mail addresses, with the
					// account name as the alternative value.
					e_2<OwnedResource> ownerAddresses = remote.getResource();
					MailAddresses mailAddresses = new MailAddresses(ownerAddresses);
					ValueSupplier accountName = () -> account.name;
					CharSequence owner = (CharSequence) new ResolvedValue<>(mailAddresses, accountName).value();
					columns[0] = new OwnerAccountColumn(owner);
					columns[1] = new UrlColumn(localUrl);
					columns[2] = new AccessColumn(readOnly ? CAL_ACCESS_READ : CAL_ACCESS_OWNER);
					columns[3] = new SyncEventsColumn();
					columns[4] = new VisibleColumn();
					Integer remoteColor = remote.getColor();
					ValueHolder remoteColorValue = new ValueHolder<>(remoteColor);
					int[] colors = AuthenticatorActivity.COLORS;
					// A color from COLORS is picked at random and serves as the alternative when
					// the server supplies no color.
					Integer randomColor = colors[(int) (Math.random() * AuthenticatorActivity.COLORS.length)];
					int color = (Integer) new ResolvedValue<>(remoteColorValue, randomColor).value();
					columns[5] = new ColorColumn(color);
					String displayName = remote.getDisplayName();
					columns[6] = new NameColumn(displayName);
					ValueList values = new ValueList<>(columns);
					StaticCollectionInsert insert = new StaticCollectionInsert<>(localEntitySource, values);
					return new PresentValue<>(insert);
				}

				// the collection exists on both sides
				AbstractCalendarResource remote = event.remote().value();
				ContentRow localEntity = event.local().value();
				// Calendars present on both sides only have their owner, color and name updated.
				// The stored calendar_color is the alternative color, so a server without a color
				// leaves the local color in place.
				Column[] columns = new Column[3];
				e_2<OwnedResource> ownerAddresses = remote.getResource();
				MailAddresses mailAddresses = new MailAddresses(ownerAddresses);
				ValueSupplier accountName = () -> account.name;
				CharSequence owner = (CharSequence) new ResolvedValue<>(mailAddresses, accountName).value();
				columns[0] = new OwnerAccountColumn(owner);
				Integer remoteColor = remote.getColor();
				ValueHolder remoteColorValue = new ValueHolder<>(remoteColor);
				Object localColor = event.local().value().values().mapped("calendar_color", Integer::valueOf).value();
				int color = (Integer) new ResolvedValue<>(remoteColorValue, localColor).value();
				columns[1] = new ColorColumn(color);
				String displayName = remote.getDisplayName();
				columns[2] = new NameColumn(displayName);
				ValueList values = new ValueList<>(columns);
				CollectionUpdate update = new CollectionUpdate<>(localEntity, values);
				return new PresentValue<>(update);
			}, merge);

			// All operations are applied in one batch through the provider. The timestamp below is
			// written only if this commit does not throw.
			new Batch().with(new EventIntentOperation(operationFactory)).commit(provider);

			// remember the time we ran this job
			accountManager.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));

		}
		catch (Exception e)
		{
			// Any failure is logged and ends the method, so neither the timestamp nor the syncable
			// flag changes, and the old stamp makes doSync retry the collection sync on its next
			// run.
			Logger.debug("CalDAVSyncAdapter", "error while syncing calendars", e);
			return;
		}
		finally
		{
			if (provider != null)
			{
				provider.release();
			}
		}

		// Reached only after a collection sync that succeeded and found at least one server
		// collection.
		ContentResolver.setIsSyncable(account, authority, 1);
	}

}
