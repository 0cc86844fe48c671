/*
 * Runs the photo sync end to end under Robolectric. setUp starts a loopback HTTP server that
 * counts requests and serves the image field only at /p.jpg. It also registers the contacts
 * provider, the account with the server URL and a directly connected AccountDataService binding,
 * and adds the Book address book. The sync helper stores vCards through ContactSyncer, asks
 * PhotoSyncService to start, runs the intent it started and waits for the service to stop itself.
 * It then returns the photo rows the tests check.
 */
package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider2;
import com.smoothsync.smoothsetup.services.AccountDataService;
import com.sun.net.httpserver.HttpServer;

import davsync.core.contacts.AddressBookProvider;
import davsync.core.contacts.ContactGroupHelper;
import davsync.core.contacts.ContactSyncer;
import shared.libs.utils.CertificateParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.dmfs.mimedir.vcard.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class PhotoSyncServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account account = new Account("alice", "org.dmfs.carddav.account");
	private final Account book = new Account("Book", AddressBookProvider.ACCOUNT_TYPE);
	/**
	 * Counts every request the server sees, found or not, so tests can tell whether any download
	 * was tried.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Not final: a test may replace it before syncing, and the handler reads the field at request
	 * time, so the new bytes are the ones served.
	 */
	private byte[] image = jpeg(1200, 900);
	private HttpServer server;
	/**
	 * Server base URL ending in a slash, with the port the system chose; card PHOTO URIs and the
	 * address book URL are built on it.
	 */
	private String url;


	/**
	 * Encodes a blank bitmap of the given size as JPEG at quality 100, so the tests know the exact
	 * pixel size they trace through cropping and scaling.
	 */
	private static byte[] jpeg(int width, int height)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}


	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().equals("/p.jpg");
			// A length of -1 sends the 404 with no body; for 200 the exact byte count is announced
			// before the image is written.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
			if (found)
			{
				exchange.getResponseBody().write(image);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
		AccountManager accountManager = AccountManager.get(app);
		accountManager.addAccountExplicitly(account, "secret", null);
		accountManager.setUserData(account, "URL", url);
		// Account data lookups bind this action, so Robolectric is told which service answers it
		// and to call onServiceConnected at once; binding then completes without a real service
		// process.
		Intent intent = new Intent("com.smoothsync.action.ACCOUNT_SERVICE").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AccountDataService.class),
			Robolectric.setupService(AccountDataService.class).onBind(intent));
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		AddressBookProvider books = new AddressBookProvider(app, account);
		// The book is stored under the name "Book", the same name as the book account field that
		// the sync helper works on.
		books.addAddressBook(url + "book/", "Book", false, true);
		books.commit();
	}


	@After
	public void tearDown()
	{
		server.stop(0);
	}


	/**
	 * Stores the cards as the contact sync does and runs the photo sync it starts; returns the photo rows.
	 */
	private Cursor sync(String... photos) throws Exception
	{
		// Each card gets path /book/<index>.vcf and completes its PHOTO line with the matching
		// argument, so photo rows follow argument order.
		ContactSyncer syncer = new ContactSyncer(new AddressBookProvider(app, book), new ContactGroupHelper(app, book.name, book.type));
		for (int i = 0; i < photos.length; ++i)
		{
			syncer.insert("/book/" + i + ".vcf", "e", VCard.parse("BEGIN:VCARD\nVERSION:3.0\nUID:" + i + "\nFN:C\nPHOTO;" + photos[i] + "\nEND:VCARD\n"));
		}
		syncer.commit();
		// With no selection, the update writes this value into data_sync4 of every data row,
		// including the photo rows the service will process.
		ContentValues cookie = new ContentValues();
		cookie.put("data_sync4", "crop=0,0,1200,600;rotate=90");
		app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, cookie, null, null);
		// Must report that a photo sync is needed; the intent it started is then taken from the
		// shadow and run through create and startCommand directly.
		assertTrue(PhotoSyncService.startPhotoSyncIfNeeded(app, book));
		PhotoSyncService service = Robolectric.buildService(PhotoSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0,
			1).get();
		// Polls for stopSelf up to 200 times at 50 ms, about 10 seconds in all, and returns
		// earlier once the service has stopped itself.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); ++i)
		{
			Thread.sleep(50);
		}
		// Column 0 is the photo bytes, column 1 the digest and column 2 the marker; ordering by
		// _id returns rows in the order the cards were given.
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "data15", "data_sync1", "data_sync3" },
			"mimetype=?", new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, "_id");
		c.moveToFirst();
		return c;
	}


	/**
	 * A synced row holds the hex MD5 of its stored bytes, as CertificateParser renders it with no
	 * separator, in data_sync1, and data_sync3 cleared to 0.
	 */
	private static void assertSynced(Cursor c)
	{
		assertEquals(CertificateParser.toHex("", CertificateParser.digest("MD5", c.getBlob(0))), c.getString(1));
		assertEquals(0, c.getInt(2));
	}


	@Test
	public void downloadsScalesAndStoresThePhoto() throws Exception
	{
		// The image is written to a file so ExifInterface can add the orientation tag, then read
		// back so that the server sends the tagged bytes.
		File file = new File(app.getCacheDir(), "p.jpg");
		Files.write(file.toPath(), image);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		image = Files.readAllBytes(file.toPath());
		Cursor c = sync("VALUE=uri:" + url + "p.jpg");
		Bitmap photo = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
		// cropped and turned as the cookie says, turned upright (EXIF), scaled to the provider's 720 and (from 1200 pixels) stored at quality 85
		assertEquals(720, photo.getWidth());
		// 720 / 1200 is a factor of 0.6, so the 600-pixel side becomes 360.
		assertEquals(360, photo.getHeight());
		byte[] jpeg = c.getBlob(0);
		// Scans for the first JPEG quantization table marker FF DB; five bytes on, after the
		// marker, the two length bytes and the precision/table byte, lies the table's first entry.
		int dqt = 0;
		while (jpeg[dqt] != (byte) 0xff || jpeg[dqt + 1] != (byte) 0xdb)
		{
			++dqt;
		}
		// With the common base luminance table starting at 16, quality 85 scales by 200 - 2*85 =
		// 30 percent, and (16*30 + 50) / 100 = 5, so this entry shows the quality used.
		assertEquals(5, jpeg[dqt + 5]);
		assertSynced(c);
	}


	@Test
	public void failedUrlStaysMarkedAndLocalPhotoGetsItsDigest() throws Exception
	{
		byte[] small = jpeg(50, 40);
		// Three cards: a URL the server serves, a URL that answers 404, and an inline base64 JPEG
		// that needs no download.
		Cursor c = sync("VALUE=uri:" + url + "p.jpg", "VALUE=uri:" + url + "missing.jpg", "ENCODING=b;TYPE=JPEG:" + Base64.getEncoder().encodeToString(small));
		assertSynced(c);
		c.moveToNext();
		// The card whose URL got a 404 keeps data_sync3 at 1, so its download stays pending.
		assertEquals(1, c.getInt(2));
		c.moveToNext();
		assertArrayEquals(small, c.getBlob(0));
		assertSynced(c);
		// Two requests, one for p.jpg and one for missing.jpg; the inline photo causes none.
		assertEquals(2, hits.get());
		// A failed download posts no notification.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}


	@Test
	public void noDownloadWithoutAllowedNetwork() throws Exception
	{
		// With DATASERVICES set to "0" no download happens: the photo stays marked and the server
		// sees no request.
		AccountManager.get(app).setUserData(account, "DATASERVICES", "0");
		assertEquals(1, sync("VALUE=uri:" + url + "p.jpg").getInt(2));
		assertEquals(0, hits.get());
	}
}
