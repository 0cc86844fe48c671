/*
 * Downloads contact photos that are stored as remote URLs, saves them into the contacts provider
 * and records an MD5 digest for each photo. Photo data rows are marked for work with data_sync3=1.
 * startPhotoSyncIfNeeded starts the service only when such rows exist for the account, and
 * onStartCommand hands the account to a PhotoSyncThread. The thread configures logging and
 * resolves the account's single address book and its CardDAV server settings, then walks the
 * marked rows in ascending _ID order. Rows with an http URL in data_sync2 are downloaded, scaled
 * and stored, and then get a digest in data_sync1; other rows only get a digest if data_sync1 is
 * empty. When the thread finishes, by any path, it closes the log, drops the notification and
 * stops the service.
 */
package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import data.accounts.model.AccountData;
import com.smoothsync.smoothsetup.services.AccountService;

import data.accounts.model.settings.ServerSettings;
import shared.libs.android.rows.ClosableIterator;
import shared.libs.android.rows.RowSnapshot;
import shared.libs.android.rows.projections.ColumnProjection;
import shared.libs.android.rowsets.AccountScope;
import shared.libs.android.rowsets.AddressBooksView;
import shared.libs.android.rowsets.ScopedRowSet;
import app.core.android.services.binding.FutureServiceConnection;
import app.core.android.services.binding.connections.ServiceConnection;
import app.core.android.services.binding.exceptions.AccountServiceException;
import app.calendar.batch.CalendarBatch;
import shared.libs.contacts.photos.PhotoTransformations;
import app.core.rpc.exceptions.ServiceUnavailableException;
import caldav.sync.DavConnection;
import caldav.sync.KeyStoreProvider;
import caldav.sync.exceptions.AuthorizationException;
import caldav.sync.exceptions.ResponseException;
import app.core.iterators.decorators.FilteringIterator;
import app.core.logging.Logger;
import app.syncadapter.BaseSyncAdapter;
import shared.libs.utils.CertificateParser;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthTokenSource;
import org.dmfs.android.authenticator.AuthenticatorProvider;
import org.dmfs.android.authenticator.ConfigurableAuthenticator;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.carddav.lib.R;

public final class PhotoSyncService extends Service
{
    /**
     * Check if a photo sync is necessary and starts the PhotoSyncService if it is.
     *
     * @param context
     *         A {@link Context}.
     * @param account
     *         The {@link Account} to start sync for.
     *
     * @return <code>true</code> if a sync is needed and the service was started, <code>false</code> otherwise.
     */
    public static boolean startPhotoSyncIfNeeded(Context context, Account account)
    {
        // The service is started only when at least one marked photo row exists; otherwise nothing
        // is started and false is returned.
        if (hasUnsyncedPhotos(context, account))
        {
            Intent intent = new Intent(context, PhotoSyncService.class);
            // onStartCommand reads the account back from this "account" extra and passes it to the
            // worker thread.
            intent.putExtra("account", account);

            Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync necessary, calling serivce");
            // From Android O on, the service must be started with startForegroundService, and it
            // must then call startForeground soon after. onStartCommand does this on the same SDK
            // condition.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                context.startService(intent);
            }
            else
            {
                context.startForegroundService(intent);
            }
            return true;
        }
        return false;
    }


    /**
     * Counts this account's Photo data rows that are still marked with data_sync3=1; only _ID is
     * projected because only the row count matters.
     */
    private static boolean hasUnsyncedPhotos(Context context, Account account)
    {
        // data_sync3=1 marks photos that still need to be synced
        final Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID },
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND data_sync3=1",
                new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE }, null);

        try
        {
            // A null cursor counts as no work, and the finally block closes the cursor on both
            // paths.
            return cursor != null && cursor.getCount() > 0;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }


    /**
     * The service can't be bound; it is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // not supported
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", "photo sync service called");
        // PhotoCache must be initialised before the PhotoSyncThread constructor calls
        // PhotoCache.getInstance() to read the photo size.
        PhotoCache.init(getApplicationContext());
        // With a null intent no thread is started, yet on O and later the foreground notification
        // below is still posted.
        if (intent != null)
        {
            Account account = intent.getParcelableExtra("account");
            PhotoSyncThread photoSyncThread = new PhotoSyncThread(this, account);
            // The thread does all provider and network work; onStartCommand returns right after
            // starting it.
            photoSyncThread.start();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel uses minimum importance so the required foreground notification stays
            // unobtrusive.
            notificationManager.createNotificationChannel(new NotificationChannel("photosync", "PhotoSync", NotificationManager.IMPORTANCE_MIN));
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this, "photosync");
            builder.setSmallIcon(R.drawable.ic_24_sync_white);
            builder.setTicker("Syncing photos");
            // Meets the startForegroundService contract; the notification is removed by
            // stopForeground(true) in the thread's finally block.
            startForeground(-3, builder.build());
        }

        // don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Inner, non-static class, so the thread can call stopForeground and stopSelf on the enclosing
     * service when it ends.
     */
    final class PhotoSyncThread extends Thread
    {
        private final Context context;

        private final Account account;

        /**
         * Edge length that every downloaded photo is scaled to, in both width and height.
         */
        private final int targetSize;

        /**
         * The URI carries the account and CALLER_IS_SYNCADAPTER=true, so the provider treats
         * updates made through it as sync adapter writes and doesn't mark the contacts dirty.
         */
        private final Uri contentUri;


        public PhotoSyncThread(Context context, Account account)
        {
            this.context = context;
            this.account = account;
            this.targetSize = PhotoCache.getInstance().photoSize();
            this.contentUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }


        /**
         * Find the address book account for the given account
         *
         * @param context
         *         A {@link Context}.
         * @param account
         *         An account to query.
         *
         * @return The address book {@link Account}.
         */
        private Account findAddressBookAccount(final Context context, final Account account) throws IOException
        {
            // Lists the address books visible in the scope of the given account, reading only
            // their account_name and account_type.
            ClosableIterator<RowSnapshot> it = new ScopedRowSet<>(new AccountScope(account),
                    new AddressBooksView(context, new ColumnProjection("account_name", "account_type"))).iterator();
            try
            {
                if (it.hasNext())
                {
                    RowSnapshot addressbook = it.next();
                    Account result = new Account(addressbook.values().data("account_name", s -> s).value(),
                            addressbook.values().data("account_type", s -> s).value());

                    // Exactly one address book is required: none or more than one throws
                    // IllegalArgumentException, which run handles only in its Throwable branch, so
                    // it shows a bug notification.
                    if (it.hasNext())
                    {
                        throw new IllegalArgumentException("Multiple addressbooks for account " + account);
                    }
                    return result;
                }
                throw new IllegalArgumentException("No addressbook for account " + account);
            }
            finally
            {
                // The iterator is closed on every path, including the two throws.
                it.close();
            }
        }


        /**
         * Builds an update that stores the photo's MD5 digest in data_sync1 and clears the
         * data_sync3 mark.
         */
        private ContentProviderOperation buildDigestUpdate(long id, long photoId, byte[] photo)
        {
            // Prefers a digest that PhotoCache already holds for the photo file id (data14); only
            // when none is cached is the blob hashed here and hex-encoded.
            String digest = PhotoCache.getInstance().digest("MD5", photoId);
            if (digest == null)
            {
                // calculate the digest now
                digest = CertificateParser.toHex("",
                        CertificateParser.digest("MD5", photo));
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(contentUri);
            // The row is selected by its numeric _ID written straight into the selection, so no
            // selection arguments are needed.
            builder.withSelection(Data._ID + "=" + id, null);
            builder.withValue("data_sync1", digest);
            // the photo is in sync now
            builder.withValue("data_sync3", 0);
            Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", "updating digest for " + id + ": " + digest);

            return builder.build();
        }


        private ContentProviderOperation buildPhotoUpdate(DavConnection davConnection, long id, String url, String cookie)
        {
            // Only URLs starting with "http" are downloaded; null or other values produce no
            // operation and the row is left as it was.
            if (url == null || !url.startsWith("http"))
            {
                return null;
            }

            // URLs whose scheme colon is preceded by a backslash are logged and passed through
            // CertificateParser.unescape with a backslash escape character before download.
            if (url.startsWith("http\\:") || url.startsWith("https\\:"))
            {
                Logger.warn("org.dmfs.carddav.photosync.PhotoSyncService", "improperly quoted url found " + url);
                url = CertificateParser.unescape(url, "\\");
            }

            Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", "downloading photo from " + url);
            // If the download returns null, no update is built; the row stays marked, and the
            // caller moves on because it has already advanced its id.
            byte[] data = davConnection.download(url);
            if (data != null)
            {
                ImageScaler imageScaler = new ImageScaler(data);
                // The value from data_sync4 is handed to PhotoTransformations as a description of
                // transformations to apply before the image is normalised and scaled.
                PhotoTransformations.apply(imageScaler, cookie);
                imageScaler.normalize();
                imageScaler.scale(targetSize, targetSize);
                int quality;
                // Compression quality depends on the source size. For example, a source size of
                // 200 gives 97, 720 gives 90, and exactly 1080 falls through to 85, because the
                // middle branch is strict.
                if (imageScaler.sourceSize() <= 256)
                {
                    // small images get a high quality
                    quality = 97;
                }
                else if (imageScaler.sourceSize() < 1080)
                {
                    quality = 90;
                }
                else
                {
                    // large images get a higher compression
                    quality = 85;
                }
                data = imageScaler.compress(quality);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(contentUri);
                builder.withSelection(Data._ID + "=" + id, null);
                builder.withValue(Photo.PHOTO, data);
                // keep the row marked, so the digest of the new photo gets calculated afterwards
                builder.withValue("data_sync3", 1);
                // clear the digest so it will be updated later in buildDigestUpdate
                builder.withValue("data_sync1", "");
                ContentProviderOperation contentProviderOperation = builder.build();

                if (data != null)
                {
                    Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", "image length: " + data.length);
                }
                return contentProviderOperation;
            }
            else
            {
                return null;
            }
        }


        /**
         * Binds to the account service in this package, waits a bounded time for it, and returns
         * the first of the account's services whose seriesName matches. The connection is always
         * disconnected afterwards.
         */
        public ServerSettings findAddressBook(Account account, String seriesName)
                throws RemoteException, AccountServiceException, ServiceUnavailableException, InterruptedException, TimeoutException
        {
            FutureServiceConnection<AccountService> accountServiceConnection = new ServiceConnection<>(
                    context,
                    // bind to the account service of this package
                    new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()),
                    // convert the binder into the service interface
                    AccountService.Stub::asInterface);
            try
            {
                // A service that doesn't bind in time surfaces as TimeoutException, and an
                // interrupt as InterruptedException; both propagate to run's Throwable branch.
                AccountService service = accountServiceConnection.service(100 * 1000);
                AccountData accountData = service.accountData(account);
                return new FilteringIterator<ServerSettings>(accountData.provider().services(),
                        server -> seriesName.equals(server.seriesName())).next();
            }
            finally
            {
                accountServiceConnection.disconnect();
            }
        }


        @Override
        public void run()
        {
            // Reads the package's "<package>_preferences" file, the name Android's default shared
            // preferences use.
            SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

            // Keeps one log file fewer than configured, never below zero: the default 6 gives 5,
            // and 0 or 1 gives 0.
            int logFileCount = Math.max(preferences.getInt("file_log_count", 6) - 1, 0);
            Logger.setLogFileCount(context, logFileCount);
            try
            {
                // The level is stored as a string preference, so it is parsed here.
                int logLevel = Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8)));
                // Any value other than the default 8 opens a "photosync" log file and sets the
                // minimum level to 1; the default instead sets the file count to 0.
                if (logLevel != 8)
                {
                    Logger.openLogFile(context, "photosync");
                    Logger.setMinLevel(1);
                }
                else
                {
                    Logger.setLogFileCount(context, 0);
                }
                Logger.setFileLevel(logLevel);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                // Connection settings are read from the address book account's user data, not from
                // the account passed in.
                Account addressBook = findAddressBookAccount(context, account);

                AccountManager accountManager = AccountManager.get(context);

                // Stays -1 when DATASERVICES is missing or empty, and is passed to
                // isNetworkAllowed in that form.
                int dataservices = -1;
                String dataservicesString = accountManager.getUserData(addressBook, "DATASERVICES");
                if (!TextUtils.isEmpty(dataservicesString))
                {
                    dataservices = Integer.parseInt(dataservicesString);
                }

                boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(addressBook, "PREEMPTIVEAUTH"));
                String honourBackgroundData = accountManager.getUserData(addressBook, "HONOURBACKGROUNDDATA");

                if (!BaseSyncAdapter.isNetworkAllowed(context, dataservices, false, honourBackgroundData))
                {
                    Logger.warn("org.dmfs.carddav.photosync.PhotoSyncService",
                            "insufficient connectivity: not syncing photos of " + account.name);
                    // Returning here still runs the finally block, so the service is stopped.
                    return;
                }

                String authtokenType = accountManager.getUserData(addressBook, "authtoken_type");

                // An account without an authtoken_type falls back to the "password:" authenticator
                // type.
                AuthTokenSource authTokenSource = AuthenticatorProvider.forType(context,
                        authtokenType == null ? "password:" : authtokenType).authTokenSource(context, addressBook);

                // The CardDAV service's URI is the base URI of the DAV connection used for all
                // downloads.
                ServerSettings serverSettings = findAddressBook(addressBook, "carddav");
                DavConnection davConnection = new DavConnection(serverSettings.getUri().toString());

                // The cast requires the authenticator's token source to be a
                // ConfigurableAuthenticator; any other type fails with ClassCastException and ends
                // in the bug notification branch.
                AuthConfig authConfig = ((ConfigurableAuthenticator) authTokenSource).authConfig(context);

                // Missing user data parses as false, so these TLS options are off unless they are
                // set explicitly.
                if (Boolean.parseBoolean(accountManager.getUserData(addressBook, "no_hostname_verification")))
                {
                    davConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
                }
                davConnection.setKeyStore(new KeyStoreProvider(context).keyStore);
                davConnection.setParanoidTls(Boolean.parseBoolean(accountManager.getUserData(addressBook, "paranoid_tls")));
                davConnection.setAuthentication(authConfig);

                // An optional certificate string from the account is parsed and set on the
                // connection.
                String cert = accountManager.getUserData(addressBook, "CERT");
                if (cert != null)
                {
                    davConnection.setCertificate(CertificateParser.parse(cert));
                }

                // One batch is reused for every row and committed after each one, so the provider
                // holds a row's new photo before its digest is read.
                CalendarBatch batch = new CalendarBatch(context.getContentResolver(), ContactsContract.AUTHORITY);

                // the next marked photo is queried in every round until no marked photo is left; a failed one stays marked
                long id = 0;
                while (true)
                {
                    int count = 0;
                    Cursor cursor = context
                            .getContentResolver().query(Data.CONTENT_URI,
                                    new String[] { Data._ID, "data_sync2", "data_sync4", "data_sync1", Data.DATA14, Data.DATA15 },
                                    RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND "
                                            + "data_sync3=1 AND " + Data._ID + ">?",
                                    new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE, String.valueOf(id) }, Data._ID);
                    // A null cursor ends the loop as if no marked rows were left.
                    if (cursor == null)
                    {
                        break;
                    }

                    try
                    {
                        if (!cursor.moveToFirst())
                        {
                            break;
                        }

                        // id is advanced before any work, so a row that fails or stays marked is
                        // skipped in the next round instead of being selected again.
                        id = cursor.getLong(0);
                        String photoUri = cursor.getString(1);
                        ContentProviderOperation operation = null;
                        // Rows without an http URL are never downloaded: they get a digest only
                        // when data_sync1 is empty, and a row that already has a digest gets no
                        // update.
                        if (photoUri == null || !photoUri.startsWith("http"))
                        {
                            String digest = cursor.getString(3);
                            if (TextUtils.isEmpty(digest))
                            {
                                // no digest available, create one for data14 (photo file id) / data15 (blob)
                                operation = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                            }
                        }
                        else
                        {
                            // count becomes 1 only when a download produced an update, and that
                            // triggers the digest step below.
                            operation = buildPhotoUpdate(davConnection, id, photoUri, cursor.getString(2));
                            if (operation != null)
                            {
                                count++;
                            }
                        }

                        if (operation != null)
                        {
                            batch.add(operation);
                        }

                        // Committing before the re-query is required, because the digest must be
                        // computed from the scaled photo just written, not from the old blob.
                        batch.commit();

                        if (count != 0)
                        {
                            // this row's photo has been downloaded, so its digest is needed
                            cursor.close();

                            // Re-reads the same row by _ID. buildPhotoUpdate left it marked with
                            // an empty data_sync1, so it matches and passes the emptiness check.
                            cursor =
                                    context.getContentResolver().query(Data.CONTENT_URI,
                                            new String[] { Data._ID, "data_sync2", "data_sync4", "data_sync1", Data.DATA14, Data.DATA15 },
                                            Data._ID + "=" + id + " AND data_sync3=1", null, null);

                            // calculate the digest of the downloaded photo
                            if (cursor != null && cursor.moveToFirst() && TextUtils.isEmpty(cursor.getString(3)))
                            {
                                operation = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                                if (operation != null)
                                {
                                    batch.add(operation);
                                }
                            }
                            batch.commit();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        // Per-row failures are only printed. Because id was already advanced, the
                        // loop goes on with the next marked row.
                        e.printStackTrace();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Closes whichever cursor is current; the first one was already closed
                        // before the re-query replaced it.
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                }
            }
            catch (AuthenticatorException e)
            {
                // Authentication, authorization, HTTP response and I/O failures are only printed;
                // no bug notification is shown for them.
                e.printStackTrace();
            }
            catch (AuthorizationException e)
            {
                e.printStackTrace();
            }
            catch (ResponseException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Throwable t)
            {
                // Any other failure is reported as a bug notification, rendered as HTML when its
                // message contains a closing tag such as "</".
                BugNotification.Builder bugNotificationBuilder = new BugNotification.Builder(context, t);
                bugNotificationBuilder.setHtml(t.getMessage() != null && t.getMessage().contains("</"));
                bugNotificationBuilder.show();

                Logger.debug("org.dmfs.carddav.photosync.PhotoSyncService", " " + t.getMessage(), t);
            }
            finally
            {
                // Runs on every exit path, including the early return for missing connectivity: it
                // closes the log, removes the foreground notification and stops the service.
                try
                {
                    Logger.closeLogFile();
                    stopForeground(true);
                    stopSelf();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
