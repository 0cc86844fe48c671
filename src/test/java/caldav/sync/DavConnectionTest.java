/*
 * Tests DavConnection against a Radicale server holding two address books, plus a small local HTTP
 * server that serves one three-byte photo. Connections come from connect, which adds credentials
 * and enables writing, so uploads and deletes reach the server. Listing works by setting a sync
 * token and then reading the new, changed and removed URL iterators and per-URL etags. fetch
 * returns vCard text or null, and create, upload and delete succeed only against the current etag.
 */
package caldav.sync;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.resources.Privileged.Privilege;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import testsupport.Radicale;

import static org.junit.Assert.*;


/**
 * DavConnection as the CardDAV sync adapter and the photo sync use it, against Radicale.
 */
@RunWith(RobolectricTestRunner.class)
public class DavConnectionTest
{
	/**
	 * X and Y are created, changed and removed only by listsAllThenChanges.
	 */
	private static final String A = "/alice/contacts/a.vcf", B = "/alice/contacts/b.vcf", X = "/alice/friends/x.vcf", Y = "/alice/friends/y.vcf";
	private static Radicale radicale;
	private static HttpServer photos;


	@BeforeClass
	public static void startServers() throws Exception
	{
		radicale = new Radicale("alice", "secret");
		radicale.mkaddressbook("alice/contacts/", "Contacts");
		radicale.mkaddressbook("alice/friends/", "Friends");
		radicale.request("PUT", A, vcard("a", "Ann"));
		radicale.request("PUT", B, vcard("b", "Bob"));
		// Port 0 lets the system choose a free port, which tests read back through getAddress.
		photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /p.jpg has a handler, so other paths get the server's 404.
		photos.createContext("/p.jpg", exchange -> {
			// The content length of 3 matches the three bytes written next.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			exchange.close();
		});
		photos.start();
	}


	@AfterClass
	public static void stopServers() throws Exception
	{
		photos.stop(0);
		radicale.close();
	}


	private static String vcard(String uid, String name)
	{
		// A minimal vCard 3.0 with CRLF line ends.
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
	}


	private static DavConnection connect(String path)
	{
		DavConnection connection = new DavConnection(radicale.url + path);
		connection.setCredentials(new UsernamePasswordCredentials(radicale.user, radicale.password), false);
		connection.enableWriting();
		return connection;
	}


	private static Set<String> set(Iterator<String> urls)
	{
		Set<String> result = new HashSet<>();
		urls.forEachRemaining(result::add);
		return result;
	}


	private static Set<String> set(String... urls)
	{
		return new HashSet<>(Arrays.asList(urls));
	}


	@Test
	public void findsAddressBooksAndLoadsOne() throws Exception
	{
		Map<String, String> books = new HashMap<>();
		books.put(radicale.url + "alice/contacts/", "Contacts");
		books.put(radicale.url + "alice/friends/", "Friends");
		// Discovery maps each full collection URL to its display name.
		assertEquals(books, connect("").findAddressBooks("/"));

		DavConnection connection = connect("alice/contacts/");
		assertTrue(connection.isReady());
		// A URL that is not a DAV collection, here the photo server, is not ready.
		assertFalse(new DavConnection("http://127.0.0.1:" + photos.getAddress().getPort() + "/").isReady());
		CardDavAddressbookResource book = connection.getAddressbook();
		assertTrue(book.supportsPrivilege(Privilege.write_content));
		assertTrue(book.supportsReport(g.a.B.c_2.a("DAV:", "sync-collection")));
		assertTrue(book.getSyncToken().startsWith("http://radicale.org/ns/sync/"));
	}


	@Test
	public void listsAllThenChanges() throws Exception
	{
		DavConnection connection = connect("alice/friends/");
		connection.upload(X, null, vcard("x", "X"));
		connection.upload(Y, null, vcard("y", "Y"));
		// An empty token requests a full listing, so both new cards appear as new.
		connection.setSyncToken("");
		assertEquals(set(X, Y), set(connection.getNewUrls()));
		String token = connection.getNewSyncToken();

		// The update and the delete use the etags learned from the listing.
		connection.upload(X, connection.getEtag(X), vcard("x", "Xavier"));
		assertTrue(connection.delete(Y, connection.getEtag(Y)));
		connection.setSyncToken(token);
		// From the saved token, nothing is new, X is changed and Y is removed.
		assertEquals(set(), set(connection.getNewUrls()));
		assertEquals(set(X), set(connection.getChangedUrls()));
		assertEquals(set(Y), set(connection.getRemovedUrls()));

		// a token the server does not know lists all
		connection.setSyncToken("http://radicale.org/ns/sync/unknown");
		assertEquals(set(X), set(connection.getNewUrls()));
	}


	@Test
	public void loadsVCardsWithEtags() throws Exception
	{
		DavConnection connection = connect("alice/contacts/");
		// Lists first, so getEtag knows A before the multiget.
		connection.setSyncToken("");
		String etagA = connection.getEtag(A);
		connection.multiget(Arrays.asList(A));
		assertTrue(connection.fetch(A).contains("FN:Ann"));
		assertEquals(etagA, connection.getEtag(A));
		// not in the multiget: by GET
		assertTrue(connection.fetch(B).contains("FN:Bob"));
		assertNotNull(connection.getEtag(B));
		// A missing card gives null rather than an exception.
		assertNull(connection.fetch("/alice/contacts/none.vcf"));
	}


	@Test
	public void uploadsOnlyOverTheKnownEtag() throws Exception
	{
		// The path has no trailing slash. create derives the file name from the UID with its slash
		// replaced, so n/1 becomes n_1.vcf.
		DavConnection connection = connect("alice/contacts");
		String url = connection.create(vcard("n/1", "New"), "n/1");
		assertEquals("/alice/contacts/n_1.vcf", url);
		String etag = connection.getEtag(url);
		// Creating the same UID again returns null.
		assertNull(connection.create(vcard("n/1", "New"), "n/1"));
		assertNull(connection.upload(url, "stale", vcard("n/1", "Newer")));
		String fresh = connection.upload(url, etag, vcard("n/1", "Newer"));
		assertNotEquals(etag, fresh);
		// Deleting with the outdated etag fails; only the latest etag removes the card.
		assertFalse(connection.delete(url, etag));
		assertTrue(connection.delete(url, fresh));
		assertNull(connection.fetch(url));
	}


	@Test
	public void downloadsAnyUrl() throws Exception
	{
		String server = "http://127.0.0.1:" + photos.getAddress().getPort();
		// download fetches a URL outside the collection's server, and a 404 yields null.
		assertArrayEquals(new byte[] { 1, 2, 3 }, connect("alice/contacts/").download(server + "/p.jpg"));
		assertNull(connect("alice/contacts/").download(server + "/none.jpg"));
	}
}
