/*
 * Exercises CalDavSyncClient and WebCalClient against a local Radicale server. The server is
 * started once for the class and holds two calendars for one user and three events, and tests
 * share and change that state. Clients come from login, which attaches username-password
 * credentials. Tests then follow the order the clients rely on: discovery or loading the resource,
 * fetchChanges to list URLs and obtain a sync token, an optional multiget, then fetchCalendar.
 * Writes happen only after enableWriting, and token-based deltas follow them. The last test starts
 * a separate HTTPS server to check certificate pinning and key-store trust.
 */
package caldav.sync;

import android.text.format.Time;

import app.calendar.sync.CalendarResourceRef;
import caldav.ical.ComponentBase;
import caldav.ical.ICalParser;
import caldav.ical.ICalReader;
import caldav.sync.exceptions.AuthorizationException;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.dav.resources.Privileged.Privilege;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.webcal.WebCalClient;
import org.dmfs.webcal.WebCalResource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import shared.libs.utils.CertificateParser;
import testsupport.Radicale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


/**
 * CalDavSyncClient and WebCalClient as the sync adapter uses them, against Radicale.
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavSyncClientTest
{
	/**
	 * Paths of the two work events, in the form the client's URL iterators return them.
	 */
	private static final String E1 = "/alice/work/e1.ics";
	private static final String E2 = "/alice/work/e2.ics";
	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = new Radicale("alice", "secret");
		// The work calendar accepts only VEVENT, while home also accepts VTODO.
		// discoversCalendarsAndLoadsOne relies on work supporting events only.
		radicale.mkcalendar("alice/work/", "Work", "#336699", "VEVENT");
		radicale.mkcalendar("alice/home/", "Home", "#00FF00", "VEVENT", "VTODO");
		// e1 falls inside the time range used by listsAndFetchesEvents and e2 falls outside it. h1
		// is deleted by writesWithEtagsAndSyncsChanges.
		radicale.putEvent("alice/work/e1.ics", "e1", "One", "20240105T100000Z", "20240105T110000Z");
		radicale.putEvent("alice/work/e2.ics", "e2", "Two", "20240605T100000Z", "20240605T110000Z");
		radicale.putEvent("alice/home/h1.ics", "h1", "Home", "20240105T100000Z", "20240105T110000Z");
	}


	@AfterClass
	public static void stopServer() throws Exception
	{
		radicale.close();
	}


	/**
	 * Generic, so a WebCalClient, which is a subtype here, keeps its own type through login.
	 */
	private static <T extends CalDavSyncClient> T login(T client, String password)
	{
		client.setCredentials(new UsernamePasswordCredentials(radicale.user, password), false);
		return client;
	}


	private static CalDavSyncClient client(String path)
	{
		return login(new CalDavSyncClient(radicale.url + path), radicale.password);
	}


	/**
	 * Collects a URL iterator into a set, so comparisons ignore the server's order.
	 */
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


	private static String summary(VCalendar calendar)
	{
		return ((ComponentBase) calendar.getComponents(VEvent.class).iterator().next()).getText("SUMMARY");
	}


	/**
	 * Parses a basic-format UTC time string into a Time, for the ranged client constructor.
	 */
	private static Time utc(String time)
	{
		Time result = new Time(Time.TIMEZONE_UTC);
		result.parse(time);
		return result;
	}


	@Test
	public void discoversCalendarsAndLoadsOne() throws Exception
	{
		CalDavSyncClient root = client("");
		assertTrue(root.checkDavSupport());
		Set<String> names = new HashSet<>();
		// Discovery from the root must find both of the user's calendars, each with a token in the
		// server's sync namespace.
		for (AbstractCalendarResource calendar : root.findCalendars("/"))
		{
			names.add(calendar.getDisplayName());
			assertTrue(calendar.getSyncState().startsWith("http://radicale.org/ns/sync/"));
		}
		assertEquals(set("Work", "Home"), names);
		// A null start path must find the same two calendars.
		assertEquals(2, root.findCalendars(null).size());

		AbstractCalendarResource work = client("alice/work/").loadCalendarResource();
		assertEquals("Work", work.getDisplayName());
		// The stored color #336699 comes back as ARGB with full alpha, 0xff336699.
		assertEquals(0xff336699, (int) work.getColor());
		assertTrue(work.onlySupportsComponent(ComponentType.VEVENT));
		assertTrue(((Privileged) work).supportsPrivilege(Privilege.write_content));
		// Write-content is granted on the collection, but bind is not.
		assertFalse(((Privileged) work).supportsPrivilege(Privilege.bind));
		assertTrue(work.supportsReport(g.a.B.c_2.a("DAV:", "sync-collection")));
		assertTrue(work.getSyncState().startsWith("http://radicale.org/ns/sync/"));
	}


	@Test
	public void listsAndFetchesEvents() throws Exception
	{
		CalDavSyncClient client = client("alice/work/");
		// An empty token lists every resource as new and leaves the client holding a fresh token.
		client.fetchChanges("", false, false);
		assertEquals(set(E1, E2), set(client.getNewUrls()));
		assertTrue(client.getNewSyncToken().startsWith("http://radicale.org/ns/sync/"));

		// A client built with a start and end time lists only e1, since e2 lies outside the range.
		CalDavSyncClient ranged = login(new CalDavSyncClient(radicale.url + "alice/work/", utc("20240101T000000Z"), utc("20240201T000000Z")), "secret");
		ranged.fetchChanges(null, false, false);
		assertEquals(set(E1), set(ranged.getNewUrls()));
		assertTrue(ranged.isCalendarQueryAllowed());

		// With the last argument true and a null token, both events are still listed as new.
		client.fetchChanges(null, false, true);
		assertEquals(set(E1, E2), set(client.getNewUrls()));

		// E1 is preloaded by multiget and E2 is not. fetchCalendar must return the listed etag
		// either way.
		client.multiget(Arrays.asList(E1));
		VCalendar one = client.fetchCalendar(E1);
		assertEquals("One", summary(one));
		assertEquals(client.getEtag(E1), one.getEtag());
		VCalendar two = client.fetchCalendar(E2); // not in the multiget: by GET
		assertEquals("Two", summary(two));
		assertEquals(client.getEtag(E2), two.getEtag());
	}


	@Test
	public void writesWithEtagsAndSyncsChanges() throws Exception
	{
		CalDavSyncClient client = client("alice/home/");
		CalendarResourceRef home = new CalendarResourceRef(client.loadCalendarResource());
		VCalendar created = parse(Radicale.ics("n1", "New", "20240110T100000Z", "20240110T110000Z"));
		// Before enableWriting, createEvent reports a null etag.
		assertNull(client.createEvent(home, "/alice/home/n1.ics", created).etag);

		client.enableWriting();
		client.fetchChanges("", false, false);
		// The token is taken before any write, so the later delta must cover the create, the
		// update and the delete.
		String token = client.getNewSyncToken();
		String etag = client.createEvent(home, "/alice/home/n1.ics", created).etag;
		assertNotNull(etag);
		VCalendar changed = parse(Radicale.ics("n1", "Changed", "20240110T100000Z", "20240110T110000Z"));
		// A stale etag makes the conditional PUT fail, signalled by null. The real etag succeeds
		// and yields a new etag.
		assertNull(client.putCalendar(home, "/alice/home/n1.ics", "stale", changed));
		String newEtag = client.putCalendar(home, "/alice/home/n1.ics", etag, changed);
		assertNotNull(newEtag);
		client.deleteResource("/alice/home/h1.ics");

		// From the saved token, n1 is reported as changed rather than new, even though it was
		// created after the token.
		client.fetchChanges(token, false, false);
		assertTrue(client.isUsingSyncToken());
		assertEquals(set("/alice/home/n1.ics"), set(client.getChangedUrls()));
		assertEquals(set("/alice/home/h1.ics"), set(client.getRemovedUrls()));
		assertEquals(newEtag, client.getEtag("/alice/home/n1.ics"));
	}


	@Test
	public void authenticationIsHandedOnOrFails()
	{
		CalDavSyncClient first = client("alice/work/");
		first.loadCalendarResource();
		// After one request the client holds a basic auth state. Handing that state to a client
		// without credentials lets it load the calendar.
		assertEquals("basic", first.getAuthScheme());
		CalDavSyncClient next = new CalDavSyncClient(radicale.url + "alice/work/");
		next.setAuthState(first.getAuthState());
		assertEquals("Work", next.loadCalendarResource().getDisplayName());

		// A wrong password surfaces as AuthorizationException both when loading a resource and
		// during discovery.
		assertThrows(AuthorizationException.class, () -> login(new CalDavSyncClient(radicale.url + "alice/work/"), "wrong").loadCalendarResource());
		assertThrows(AuthorizationException.class, () -> login(new CalDavSyncClient(radicale.url), "wrong").findCalendars("/"));
	}


	@Test
	public void webcalReadsCollectionAsFeed() throws Exception
	{
		// Builds a webcal URL by dropping the first four characters, "http", of the server URL.
		// The client reads the collection as a feed.
		WebCalClient client = login(new WebCalClient(RuntimeEnvironment.getApplication(), "webcal" + radicale.url.substring(4) + "alice/work/"), "secret");
		assertTrue(client.checkDavSupport());
		AbstractCalendarResource feed = client.loadCalendarResource();
		assertEquals("Work", feed.getDisplayName());
		// The feed resource keeps local properties and still reports a sync state.
		assertTrue(((WebCalResource) feed).keepsLocalProperties());
		assertNotNull(feed.getSyncState());

		client.fetchChanges(null, false, true);
		Set<String> summaries = new HashSet<>();
		for (String url : set(client.getNewUrls()))
		{
			summaries.add(summary(client.fetchCalendar(url)));
		}
		assertEquals(set("One", "Two"), summaries);
	}


	@Test
	public void trustsPinnedAndStoredCertificatesOnly() throws Exception
	{
		// A separate HTTPS server, closed by try-with-resources.
		try (Radicale https = new Radicale("alice", "secret", true))
		{
			X509Certificate certificate = CertificateParser.parse(new String(Files.readAllBytes(https.certificate.toPath()), StandardCharsets.US_ASCII));
			CalDavSyncClient client = new CalDavSyncClient(https.url);
			// For an unknown certificate, checkDavSupport throws CertificateAwareException
			// carrying the server's certificate. Passing that certificate to setCertificate then
			// lets the check succeed.
			assertEquals(certificate, assertThrows(CertificateAwareException.class, client::checkDavSupport).getCertificate());
			client.setCertificate(certificate);
			assertTrue(client.checkDavSupport());

			// An in-memory key store holding only the server certificate. With paranoid TLS on,
			// the client accepts the server through this store.
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null);
			trusted.setCertificateEntry("server", certificate);
			CalDavSyncClient paranoid = new CalDavSyncClient(https.url);
			paranoid.setKeyStore(trusted);
			paranoid.setParanoidTls(true);
			assertTrue(paranoid.checkDavSupport());
		}
	}


	private static VCalendar parse(String ics) throws Exception
	{
		// Uses the same flags as the tolerant path in ICalReaderTest: parser 29, reader 93.
		return (VCalendar) ICalReader.read(new ICalParser(new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 93);
	}
}
