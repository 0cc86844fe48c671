/*
 * Runs the CardDAV contacts sync for an Android account: doSync reads the account's "carddav"
 * server settings and user data, and can refresh the local list of address books from the server
 * through syncAddressBooks. It then walks every sync-enabled local address book. For each book it
 * builds a configured DavConnection, decides between two-way and one-way sync, and runs a
 * SyncRunner over it. After a completed run it stores the book's new sync token and sends a
 * completion broadcast. Push registration and the sync option static fields are shared by all
 * books in one run, and the push registration is committed once at the end.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import data.accounts.model.settings.ServerSettings;

import davsync.core.adapter.DavResourceAdapter;
import davsync.core.contacts.AddressBookCursor;
import davsync.core.contacts.AddressBookProvider;
import davsync.core.contacts.ContactGroupHelper;
import davsync.core.contacts.ContactSyncer;
import davsync.core.contacts.PlatformCapabilities;
import caldav.sync.DavConnection;
import caldav.sync.KeyStoreProvider;
import caldav.sync.UserAgentProvider;
import org.dmfs.dav.resources.Privileged.Privilege;
import caldav.sync.exceptions.DavException;
import common.lib.davclient.reports.SyncCollectionReport.Definition;
import common.lib.syncer.RetryPolicy;
import davsync.core.engine.CalendarResource;
import davsync.core.engine.SyncDirection;
import davsync.core.engine.SyncRunner;
import app.core.logging.Logger;
import shared.libs.utils.CertificateParser;
import app.syncadapter.BaseSyncAdapter;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.dmfs.android.davpush.subscription.PushSubscriber;
import org.dmfs.android.davpush.registration.PushRegistration;
import org.dmfs.android.davpush.a.g_2;
import org.dmfs.carddav.CardDavAccounts;
import org.dmfs.carddav.CardDavInitializer;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.photosync.PhotoSyncInitializer;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.caldav.syncadapter.PushAuthenticator;
import org.dmfs.dav.resources.CardDavAddressbookResource;

/**
 * Sync adapter whose doSync is called with the account, authority, extras and auth config; the
 * constructor runs CardDavInitializer before any sync can happen.
 */
public class SyncAdapter extends BaseSyncAdapter {
    private static final String TAG = "org.dmfs.carddav.syncadapter.SyncAdapter";

    /**
     * Process-wide sync options; doSync overwrites syncIm, syncPhoneticNames and syncRelations
     * from the account's user data on every full run, so their values reflect the last account
     * synced.
     */
    public static boolean syncPhoneticNames = false, syncContacts = true, syncPhotos = true, syncIm, syncRelations, syncNotes;
    /**
     * Last "group_type" value read from the account; null when the account has none, in which case
     * no group type is applied.
     */
    public static String groupType = null;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        CardDavInitializer.initialize(this.context);
    }

    /**
     * Asks the server for its address books under the settings URI's path and reconciles them with
     * the local ones. New remote books are added locally and local books missing on the server are
     * removed. The authority is marked syncable only when this finishes without an exception.
     */
    private void syncAddressBooks(ServerSettings serverSettings, Account account, String authority, AuthConfig authConfig, boolean preemptive) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Logger.debug(TAG, "connecting");

        String url = serverSettings.getUri().toASCIIString();
        Logger.debug(TAG, "url " + url);

        DavConnection conn = new DavConnection(url);

        try {
            // A missing or non-numeric "socket_timeout" makes parseInt throw, so the resource
            // default is tried next; if that also fails, the connection keeps its own timeout.
            int timeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
            conn.setSocketTimeout(timeout);
        }
        catch (Exception e) {
            try {
                int timeout = Integer.parseInt(getContext().getString(R.string.default_socket_timeout));
                conn.setSocketTimeout(timeout);
            }
            catch (Exception e2) {
                // keep the connection's default timeout
            }
        }
        conn.setUserAgent(context.getString(R.string.default_user_agent), new UserAgentProvider(context));
        // check for no host name verification
        if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))) {
            conn.setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        // Connection setup here mirrors the per-address-book setup in doSync, so a change to one
        // usually needs the same change in the other.
        conn.setAccountConfig(CardDavAccounts.forAccount(context, account));

        // check if a custom TrustStore has been set
        if (serverSettings.getKeyStore() != null) {
            conn.setKeyStore(serverSettings.getKeyStore());
        }
        else {
            conn.setKeyStore(new KeyStoreProvider(context).keyStore);
        }

        // check if we enable TLS server verification
        conn.setParanoidTls(serverSettings.getKeyStore() != null // with custom KeyStore enable by default
                || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));

        // The auth scheme must be set before the credentials; preemptive decides whether
        // credentials are sent before the server asks for them.
        conn.setAuthentication(authConfig);
        conn.setCredentials(authConfig.getCredentials(), preemptive);

        try {
            // Keys are address book URLs and values are passed to addAddressBook as the second
            // argument; an empty map returns early without removing any local books.
            Map<String, String> addressbooks = conn.findAddressBooks(URI.create(url).getRawPath());
            if (addressbooks.isEmpty()) {
                // nothing found
                return;
            }

            // The provider batches changes until commit at the end, so adds and removes only take
            // effect together.
            AddressBookProvider provider = new AddressBookProvider(context, account);
            AddressBookCursor cursor = provider.queryAddressBooks();
            // Starts as every local URL; each URL also found on the server is removed from the
            // set, so what remains afterwards are books deleted on the server.
            Set<String> uriSet = new HashSet<String>();

            // collect all current addressbooks
            while (cursor.hasNext()) {
                cursor.next();
                uriSet.add(cursor.getUrl());
            }

            // add new addressbooks
            for (Map.Entry<String, String> addressbook : addressbooks.entrySet()) {
                // Example: local {A, B}, server {B, C} adds C, removes B from the set and leaves
                // {A}, which the second pass then deletes.
                if (!uriSet.contains(addressbook.getKey())) {
                    Logger.debug(TAG, "adding addressbook " + addressbook.getKey());
                    provider.addAddressBook(addressbook.getKey(), addressbook.getValue(), false, true);
                }
                else {
                    uriSet.remove(addressbook.getKey());
                }
            }

            // The cursor is reopened to walk the local books from the start again, because the
            // first pass has already consumed it.
            cursor.close();
            cursor = provider.queryAddressBooks();

            // remove deleted addressbooks
            while (cursor.hasNext()) {
                cursor.next();
                if (uriSet.contains(cursor.getUrl())) {
                    Logger.debug(TAG, "removing addressbook " + cursor.getUrl());
                    provider.removeAddressBook(cursor.getId());
                }
            }
            cursor.close();
            // Nothing added or removed above is applied before this commit; an exception before it
            // drops all pending changes and skips setIsSyncable.
            provider.commit();
        }
        catch (Exception e) {
            return;
        }
        // Reached only after a successful reconcile, including a commit; the empty-result return
        // above also skips it.
        ContentResolver.setIsSyncable(account, authority, 1);
    }

    /**
     * Notify interested parties that the contacts sync of the given account has finished.
     */
    private final void sendSyncCompleteBroadcast(Account account) {
        // Scoped to this app's package, so only receivers inside the same package get the account
        // extra.
        Intent intent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
        intent.putExtra("account", account);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult, AuthConfig authConfig)
            throws Exception {

        // A NoSuchElementException from the lookup means the account has no "carddav" service;
        // sync is then turned off for the authority and the run counts as successful.
        ServerSettings serverSettings;
        try {
            serverSettings = queryAccountService(account, "carddav");
        }
        catch (NoSuchElementException e) {
            Logger.debug(TAG, "no carddav");
            // disable syncing
            ContentResolver.setIsSyncable(account, authority, 0);
            return true;
        }
    
        // Without the needed permissions nothing is synced, and the run still reports success.
        if (checkPermissions(authority)) {
    
            PhotoSyncInitializer.initialize(context.getApplicationContext());
    
            String enablePush = accountManager.getUserData(account, "enable_push");
            // An explicit "enable_push" value wins; only when it is absent does the resource
            // default decide. For example, "false" disables push even if the default is "true".
            boolean usePush = Boolean.parseBoolean(enablePush) || (enablePush == null && Boolean.parseBoolean(context.getString(R.string.default_enable_push)));
    
            // Created and subscribed on every sync, whether or not push is used; its pending
            // changes are committed in the finally block below.
            PushRegistration pushRegistration = new PushRegistration(context, account, authority);
    
            // lease push registrations for 7 days
            pushRegistration.subscribe(60 * 60 * 24 * 7);
    
            String username = accountManager.getUserData(account, "USER");
    
            // Local read-only comes from the account flag or from a resource that forces every
            // account read-only; either one leads to one-way sync later.
            boolean localReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO")) // read only flag set?
                    || Boolean.parseBoolean(getContext().getString(R.string.force_account_read_only)); // control by resource?
            boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
            boolean preemptive = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
            // With "org.dmfs.SYNC_COLLECTIONS" set, only the address book list is refreshed and no
            // contacts are synced; an initialize request refreshes the list and then continues
            // with a normal sync.
            boolean collectionOnly = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
            if (collectionOnly || extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false)) {
                syncAddressBooks(serverSettings, account, authority, authConfig, preemptive);
                if (collectionOnly) {
                    return true;
                }
            }
    
            // read the sync options of the account
            syncIm = Boolean.parseBoolean(accountManager.getUserData(account, "sync_im"));
            // These options are read before any ContactSyncer is created, because each syncer
            // receives them through setSyncOptions.
            syncPhoneticNames = Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names"));
            syncRelations = Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations"));
            groupType = accountManager.getUserData(account, "group_type");
    
            // The group type is applied only to writable accounts, because it changes contacts
            // data for this account type and name.
            if (groupType != null && !localReadOnly) {
                ContactGroupHelper.applyGroupType(context.getContentResolver(), groupType, account.type, account.name);
            }
    
            // Only the value "server" is checked later; any other value, or null, means client
            // wins unless the sync is one-way.
            String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");
    
            X509Certificate pinnedCert = null;
    
            String storedCert = accountManager.getUserData(account, "CERT");
    
            // load pinned server certificate
            if (storedCert != null) {
                // The stored "CERT" string is parsed into a certificate here.
                pinnedCert = CertificateParser.parse(storedCert);
            }
    
            // Upper bound on entries per sync; the batch size below is derived from it.
            int syncLimit = getContext().getResources().getInteger(R.integer.carddav_default_sync_limit);
    
            // The reduction factor comes from the extras; a missing value reads as 0 and is
            // treated as 1, meaning no reduction.
            int reducedSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
            if (reducedSyncSet == 0) {
                reducedSyncSet = 1;
            }
            else if (reducedSyncSet * 2 > syncLimit) {
                // Caps the factor so that syncLimit / factor / 2 stays at least 1. Example: limit
                // 100 and factor 80 gives 160 > 100, so the factor becomes 50 and the batch size
                // becomes 100 / 50 / 2 = 1.
                reducedSyncSet = syncLimit / 2;
            }
    
            if (reducedSyncSet > 1) {
                Logger.debug(TAG, "reducing sync set by factor " + reducedSyncSet);
            }
    
            // Older accounts may lack "address_book_url"; it is seeded from "URL" so books without
            // their own URL have a collection to connect to.
            if (accountManager.getUserData(account, "address_book_url") == null) {
                // copy base URI to collection uri
                accountManager.setUserData(account, "address_book_url", accountManager.getUserData(account, "URL"));
            }
    
            // Provider for the main account; it stores each book's URL and sync token after that
            // book's sync, separately from the per-book provider used for contacts.
            AddressBookProvider accountProvider = new AddressBookProvider(context, account);
    
            // open cursor, it needs to be closed in the finally block
            final AddressBookCursor abCursor = accountProvider.queryAddressBooks();
    
            // trust store for all addressbooks without a custom one
            KeyStore globalTrustStore = new KeyStoreProvider(context).keyStore;
    
            // Push transports and the subscribe URL are overwritten by every book that advertises
            // a push topic, so the last such book decides what is registered after the loop.
            Map<URI, g_2> transports = null;
            URI pushUri = null;
            // Combined with the result of every synced book; a single incomplete or erroneous book
            // makes the whole run report false.
            boolean success = true;
    
            try {
                // loop over all addressbooks to be synced
                while (abCursor.hasNext()) {
                    // Each iteration handles one local address book row; the row's own account,
                    // URL, id and token are read from the cursor.
                    abCursor.next();
                    // Don't sync if sync is disabled
                    if (!abCursor.isSyncEnabled()) {
                        Logger.debug(TAG, "Not Syncing " + abCursor.getUrl() + " " + username + " - sync disabled!");
                        continue;
                    }
    
                    Account addressBookAccount = abCursor.getAccount();
                    // The stored token from the last completed sync of this book; it is compared
                    // with the server's current token below.
                    String syncToken = abCursor.getSyncToken();
    
                    // Group helper state is initialised per address book account before any
                    // contacts of that book are touched.
                    ContactGroupHelper.initialize(context, addressBookAccount.name, addressBookAccount.type);
    
                    Logger.debug(TAG, "Syncing " + abCursor.getUrl() + " " + username);
    
                    // make a new connection to the collection uri
                    DavConnection connection = new DavConnection((abCursor.getUrl() != null) ? abCursor.getUrl() : accountManager.getUserData(account, "address_book_url"));
    
                    // The per-book connection gets the same account config, hostname, trust store,
                    // TLS, auth and timeout settings as the one in syncAddressBooks.
                    connection.setAccountConfig(CardDavAccounts.forAccount(context, account));
    
                    // check for no host name verification
                    if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))) {
                        connection.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }
                    // A push subscriber is attached only when a device token exists and push is
                    // enabled.
                    String deviceID = pushRegistration.getToken(account);
                    if (deviceID != null && usePush) {
                        connection.setPushSubscriber(new PushSubscriber(deviceID));
                    }
    
                    // check if a custom trust store is configured
                    KeyStore customTrustStore = serverSettings.getKeyStore();
    
                    // set custom trust store or the default one
                    connection.setKeyStore((customTrustStore != null) ? serverSettings.getKeyStore() : globalTrustStore);
    
                    // check if we enable TLS server verification
                    connection.setParanoidTls((serverSettings.getKeyStore() != null) || Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
                    // Same order as in syncAddressBooks: authentication first, then push, then
                    // credentials.
                    connection.setAuthentication(authConfig);
                    connection.setDavPushEnabled(usePush);
    
                    connection.setCredentials(authConfig.getCredentials(), preemptive);
                    // Same fallback as in syncAddressBooks: account timeout, then the resource
                    // default, then the connection default.
                    try {
                        int timeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
                        connection.setSocketTimeout(timeout);
                    }
                    catch (Exception e) {
                        try {
                            int timeout = Integer.parseInt(getContext().getString(R.string.default_socket_timeout));
                            connection.setSocketTimeout(timeout);
                        }
                        catch (Exception e2) {
                            // keep the connection's default timeout
                        }
                    }
    
                    // An empty resource string leaves the connection's user agent unchanged.
                    String userAgent = context.getString(R.string.default_user_agent);
                    if (!TextUtils.isEmpty(userAgent)) {
                        connection.setUserAgent(userAgent, new UserAgentProvider(context));
                    }
    
                    // stop syncing if the connection isn't ready
                    if (!connection.isReady()) {
                        // Ends the whole sync with success, leaving any books after this one
                        // unsynced for this run; the finally block still closes the cursor and
                        // commits push registration.
                        return true;
                    }
    
                    // The scheme compare ignores case, so "basic" and "Basic" also switch to
                    // preemptive auth.
                    if ("BASIC".equalsIgnoreCase(connection.getAuthScheme())) {
                        // send credentials preemptively for BASIC authentication
                        connection.setPreemptiveAuth(true);
                    }
    
                    final CardDavAddressbookResource addressBookCollection = connection.getAddressbook();
    
                    // Remote write access counts as granted if the book grants write_content, or
                    // else write or all; with none of these the server side is treated as
                    // read-only.
                    boolean readOnly = false;
                    if (!addressBookCollection.supportsPrivilege(Privilege.write_content)) {
                        // without this privilege the address book is writable only if one of the general privileges is granted
                        readOnly |= !(addressBookCollection.supportsPrivilege(Privilege.all) || addressBookCollection.supportsPrivilege(Privilege.write));
                    }
    
                    if (readOnly) {
                        Logger.info(TAG, "address book on server is read-only - switching to one-way-sync");
                    }
    
                    // One-way sync means server changes are pulled and local changes are not
                    // uploaded; it also forces the server-wins policy below.
                    boolean oneWaySync = readOnly || localReadOnly;
    
                    if (!oneWaySync) {
                        // do this only if we have write access
                        connection.enableWriting();
                    }
                    else {
                        Logger.debug(TAG, "one-way-sync enabled or remote is not writable - syncing read only");
                    }
    
                    // A book that advertises a push topic adds it to the registration and replaces
                    // the transports and subscribe URL kept for registration after the loop.
                    String pushTopic = addressBookCollection.getPushTopic();
                    if (pushTopic != null) {
                        pushRegistration.addTopic(pushTopic, null);
                        transports = addressBookCollection.getPushTransports();
                        pushUri = addressBookCollection.getPushSubscribeUrl();
                    }
    
                    // Provider and group helper are bound to the book's own account, not the main
                    // account, so contacts land in the right local address book.
                    AddressBookProvider addressBookProvider = new AddressBookProvider(context, addressBookAccount);
                    ContactGroupHelper groupHelper = new ContactGroupHelper(context, addressBookAccount.name, addressBookAccount.type);
                    // Local write mode is opened only for two-way sync; finishSync later closes
                    // the provider after a completed run.
                    if (!oneWaySync) {
                        addressBookProvider.beginWrite();
                    }
    
                    ContactSyncer adapter = new ContactSyncer(addressBookProvider, groupHelper);
                    adapter.setSyncOptions(syncIm, syncPhoneticNames, syncRelations);
    
                    // An empty local book clears the stored token, so it cannot match the server
                    // token and a full download follows.
                    if (adapter.getEntities().length == 0) {
                        // always assume a full sync if the local address book has no entries
                        syncToken = "";
                    }
    
                    // Stays true unless the server token proves nothing changed; photo sync below
                    // runs only after a full sync.
                    boolean fullSync = true;
    
                    // Both branches skip work when the server token has more than one character
                    // and equals the stored one. Otherwise a server without the sync-collection
                    // report gets no token, which forces a full comparison. A server with the
                    // report gets the stored token so it can return only the changes.
                    if (!addressBookCollection.supportsReport(Definition.REPORT)) {
                        String davSyncToken;
                        // sync-collection not supported
                        if (!TextUtils.isEmpty((davSyncToken = addressBookCollection.getSyncToken())) && davSyncToken.length() > 1 && davSyncToken.equals(syncToken)) {
                            // The connection is told to act as if sync-collection reported no
                            // changes, so the runner treats the book as already up to date.
                            Logger.info(TAG, "no changes on remote address book, faking sync-collection");
                            connection.fakeSyncCollection();
                            fullSync = false;
                        }
                        else {
                            // A null token leaves no token for the connection, so the runner
                            // compares the full collection.
                            connection.setSyncToken(null);
                        }
    
                    }
                    else {
                        // sync collection is supported, check if we have a new sync token and sync only if needed
                        String davSyncToken;
                        // Same unchanged-token check as the branch above.
                        if (!TextUtils.isEmpty((davSyncToken = addressBookCollection.getSyncToken())) && davSyncToken.length() > 1 && davSyncToken.equals(syncToken)) {
                            Logger.info(TAG, "no changes on remote address book, faking sync-collection");
                            connection.fakeSyncCollection();
                            fullSync = false;
                        }
                        else {
                            // May be an empty string after the empty-book reset above.
                            connection.setSyncToken(syncToken);
                        }
    
                    }
    
                    // OK, sync it
                    CalendarResource calendarSyncResource = new PlatformCapabilities(!"samsung".equalsIgnoreCase(Build.MANUFACTURER));
    
                    // The fourth argument is true only when the sync is one-way and the account's
                    // "SRO" flag is set; the last argument's pending-work state feeds into success
                    // below.
                    SyncRunner syncRunner = new SyncRunner(new DavResourceAdapter(connection), adapter, oneWaySync, oneWaySync && serverReadOnly,
                            calendarSyncResource);
    
                    // sync in batches small enough to stay in the syncLimit
                    syncRunner.setBatchSize(syncLimit / reducedSyncSet / 2);
    
                    // execute sync
                    boolean completed = syncRunner.sync(
                            TextUtils.equals(conflictPolicy, "server") || oneWaySync ? new SyncDirection(RetryPolicy.SERVER_WINS) : new SyncDirection(RetryPolicy.CLIENT_WINS),
                            3000);
    
                    // If the account disappeared while syncing, nothing is committed and no token
                    // is stored; the broadcast is still sent so listeners are not left waiting.
                    if (!accountExists(addressBookAccount)) {
                        Logger.warn(TAG, "account has been removed during sync, not committing changes");
                        sendSyncCompleteBroadcast(addressBookAccount);
                        continue;
                    }
    
                    // Runner, group and connection changes are committed in this order, so group
                    // changes follow the contact changes they depend on.
                    syncRunner.commit();
                    groupHelper.commit();
                    connection.commit();
    
                    // Checked again because the account can also vanish during the commits; the
                    // token is not saved then, so the next sync of a recreated book starts fresh.
                    if (!accountExists(addressBookAccount)) {
                        Logger.warn(TAG, "account has been removed during commit, not storing sync token");
                        sendSyncCompleteBroadcast(addressBookAccount);
                        continue;
                    }
    
                    // An incomplete run keeps the old token, so the next sync repeats from the
                    // same point.
                    if (completed) {
                        // Photos are fetched only after an error-free full sync; a faked
                        // sync-collection skips them.
                        if (!connection.hadErrors() && fullSync) {
                            PhotoSyncService.startPhotoSyncIfNeeded(context, addressBookAccount);
                        }
                        addressBookProvider.finishSync();
    
                        sendSyncCompleteBroadcast(addressBookAccount);
    
                        // store new sync token
                        final String newSyncToken = addressBookCollection.getSyncToken();
                        // A row without its own URL was synced against "address_book_url", so that
                        // URL is written back to make the row self-contained.
                        if (abCursor.getUrl() == null) {
                            accountProvider.setAddressBookUrl(abCursor.getId(), accountManager.getUserData(account, "address_book_url"));
                        }
                        // Read after the sync, so it is the server's current token; it is compared
                        // with the server token on the next run.
                        accountProvider.setSyncToken(abCursor.getId(), newSyncToken);
                        Logger.info(TAG, "storing synctoken: " + newSyncToken);
                    }
    
                    // A book counts as successful only if it completed, the connection had no
                    // errors and the capabilities object reports no pending work.
                    success &= completed && !connection.hadErrors() && !calendarSyncResource.hasPendingWork();
                }
    
                // Registration happens once after all books and uses the transports and URL from
                // the last book that had a push topic, with the global trust store.
                if (pushUri != null && usePush) {
                    AllowAllHostnameVerifier verifier = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))
                            ? new AllowAllHostnameVerifier() : null;
                    pushRegistration.register(transports, pushUri, globalTrustStore, verifier, new PushAuthenticator(this, authConfig));
                }
            }
            catch (DavException e) {
                // refresh the address book list and report the sync as failed
                syncAddressBooks(serverSettings, account, authority, authConfig, preemptive);
                // A DavException from any book stops the remaining books, reloads the address book
                // list from the server and reports failure; the finally block still runs.
                return false;
            }
            finally {
                // The cursor is closed and push changes committed on every exit from the try
                // block, including the early return when a connection is not ready.
                abCursor.close();
                pushRegistration.commit();
            }
            // Reached only when the loop finished without a DavException, so a failed run leaves
            // the "FULLSYNC" flag untouched.
            accountManager.setUserData(account, "FULLSYNC", "false");
            return success;
        }
        else {
            // Reports success so the framework treats this run as done even though nothing was
            // synced.
            return true; // Return 'true' in case we didn't sync due to lacking permissions
        }
    }

}
