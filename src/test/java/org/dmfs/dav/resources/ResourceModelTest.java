/*
 * Checks how the DAV resource models read properties from multistatus entries built by the
 * Responses helpers. entry takes an href and property XML; typed also takes a status, -1 in most
 * tests here and 404 for the error case. Calendars and address books are checked for display name,
 * colour, components, privileges, relative href resolution and push settings, then written to a
 * Parcel and read back. Equality follows URI normalisation, and PrincipalProperties resolves its
 * href lists against the principal's own URL.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;

import g.a.B.c_2;

import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dav.resources.Privileged.Privilege;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.dmfs.dav.resources.Responses.entry;
import static org.dmfs.dav.resources.Responses.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


@RunWith(RobolectricTestRunner.class)
public class ResourceModelTest
{
	/**
	 * Shared property set: a name, an RGBA colour, two descriptions, sync-collection report
	 * support, component and privilege sets, a resource id, an add-member href and push settings.
	 */
	private static final String CALENDAR = "<D:displayname>Work</D:displayname><A:calendar-color>#FF000080</A:calendar-color>"
		+ "<C:calendar-description>x</C:calendar-description><CR:addressbook-description>Fallback text</CR:addressbook-description>"
		+ "<D:supported-report-set><D:supported-report><D:report><D:sync-collection/></D:report></D:supported-report></D:supported-report-set>"
		+ "<C:supported-calendar-component-set><C:comp name=\"VEVENT\"/><C:comp name=\"vtodo\"/><C:comp/></C:supported-calendar-component-set>"
		+ "<D:current-user-privilege-set><D:privilege><D:read/></D:privilege><D:privilege><D:write-content/></D:privilege></D:current-user-privilege-set>"
		+ "<D:resource-id><D:href>urn:uuid:1</D:href></D:resource-id><D:add-member><D:href>new/</D:href></D:add-member>"
		+ "<P:push-topic>T1</P:push-topic><P:push-subscribe-url><D:href>/push/sub</D:href></P:push-subscribe-url>"
		+ "<P:push-transports><P:transport><D:href>https://push.example/</D:href><P:web-push>key</P:web-push></P:transport></P:push-transports>";


	/**
	 * Copies an Iterable into a list so it can be compared with List.of or checked for emptiness.
	 */
	private static <T> List<T> list(Iterable<T> iterable)
	{
		List<T> result = new ArrayList<>();
		iterable.forEach(result::add);
		return result;
	}


	@Test
	public void calendarFromResponseEntry() throws Exception
	{
		// The owner principal lists an https address and a MAILTO address with an upper-case
		// scheme.
		Principal owner = new PrincipalProperties(entry("http://h/p/u/",
			"<C:calendar-user-address-set><D:href>https://h/u</D:href><D:href>MAILTO:u@h</D:href></C:calendar-user-address-set>"));
		CalDavCalendarResource calendar = new CalDavCalendarResource(entry("http://h/cal/work", "<D:displayname/>"
			+ "<A:calendar-color>336699</A:calendar-color><C:supported-calendar-component-set><C:comp name=\"vtodo\"/><C:comp name=\"X-NEW\"/>"
			+ "</C:supported-calendar-component-set><D:current-user-privilege-set><D:privilege><D:write-content/></D:privilege>"
			+ "</D:current-user-privilege-set><D:add-member>new</D:add-member><P:push-topic>T2</P:push-topic><P:push-subscribe-url>https://g/s</P:push-subscribe-url>"),
			new SimpleOwnedResource(URI.create("http://h/cal/"), owner));
		// An empty displayname falls back to the last path segment, and getUri adds the trailing
		// slash.
		assertEquals("work", calendar.getDisplayName());
		assertEquals(Uri.parse("http://h/cal/work/"), calendar.getUri());
		// A six-digit colour with no # gets full alpha: 336699 becomes 0xFF336699.
		assertEquals(0xFF336699, (int) calendar.getColor());
		// The unknown X-NEW component is ignored, which leaves VTODO as the only supported one.
		assertTrue(calendar.onlySupportsComponent(ComponentType.VTODO));
		assertFalse(calendar.supportsComponent(ComponentType.VEVENT));
		assertTrue(calendar.supportsPrivilege(Privilege.write_content));
		assertFalse(calendar.supportsPrivilege(Privilege.write_acl));
		// The relative add-member "new" resolves below the calendar's slash-terminated URL.
		assertEquals(URI.create("http://h/cal/work/new"), calendar.getAddMemberUrl());
		assertEquals("T2", calendar.getPushTopic());
		// A push-subscribe-url given as plain text instead of an href is accepted.
		assertEquals(URI.create("https://g/s"), calendar.getPushSubscribeUrl());
		// MailAddresses is expected to find u@h in the owner's MAILTO entry and to return the
		// passed default "none" when there is no owner.
		assertEquals("u@h", new MailAddresses(calendar.getResource()).a("none"));
		assertEquals("none", new MailAddresses(new CalDavCalendarResource(entry("http://h/c/", ""), null).getResource()).a("none"));
		assertEquals("none", new MailAddresses(new g.a.t.d_2<OwnedResource>(new SimpleOwnedResource(URI.create("http://h/c/"), null))).a("none"));
	}


	@Test
	public void calendarFromTypedProperties() throws Exception
	{
		CalDavCalendarResource calendar = new CalDavCalendarResource(typed("http://h/cal/work", -1, CALENDAR), null);
		assertEquals("Work", calendar.getDisplayName());
		// The RGBA value #FF000080 keeps red FF0000 and ends up fully opaque as 0xFFFF0000.
		assertEquals(0xFFFF0000, (int) calendar.getColor());
		assertEquals("Fallback text", calendar.getDescription());
		assertTrue(calendar.supportsReport(c_2.a("DAV:", "sync-collection")));
		// The lower-case "vtodo" still counts and the nameless comp is skipped; VJOURNAL was never
		// listed.
		assertTrue(calendar.supportsComponent(ComponentType.VTODO));
		assertFalse(calendar.supportsComponent(ComponentType.VJOURNAL));
		assertTrue(calendar.supportsPrivilege(Privilege.write_content));
		// Read and write-content are granted, but that does not make all true.
		assertFalse(calendar.supportsPrivilege(Privilege.all));
		assertEquals("urn:uuid:1", calendar.getResourceId());
		assertEquals(URI.create("http://h/cal/new/"), calendar.getAddMemberUrl());
		// The absolute path /push/sub is taken relative to the host.
		assertEquals(URI.create("http://h/push/sub"), calendar.getPushSubscribeUrl());
		assertEquals("web-push", calendar.getPushTransports().get(URI.create("https://push.example/")).a());
		assertEquals(calendar.getSession().a().b(), URI.create("http://h/cal/work"));

		// Removing "Work" empties the displayname, so the book name falls back to the last
		// segment, main.
		CardDavAddressbookResource book = new CardDavAddressbookResource(typed("http://h/books/main", -1, CALENDAR.replace("Work", "")));
		assertEquals("Fallback text", book.getDescription());
		assertTrue(book.supportsPrivilege(Privilege.write_content));
		assertEquals("T1", book.getPushTopic());
		Parcel parcel = Parcel.obtain();
		// The parcel starts with the slash-terminated Uri and then the display name; the reads
		// below depend on that order.
		book.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(Uri.parse("http://h/books/main/"), parcel.readParcelable(Uri.class.getClassLoader()));
		assertEquals("main", parcel.readString());

		for (String href : new String[] { "http://h/error" })
		{
			try
			{
				// A 404 response makes the constructor throw IllegalArgumentException with exactly
				// this message.
				new CardDavAddressbookResource(typed(href, 404, ""));
				fail();
			}
			catch (IllegalArgumentException e)
			{
				assertEquals("Can not create resource from error response", e.getMessage());
			}
		}
	}


	@Test
	public void parcelRoundTrip() throws Exception
	{
		CalDavCalendarResource calendar = new CalDavCalendarResource(typed("http://h/cal/work/", -1, CALENDAR), null);
		Parcel parcel = Parcel.obtain();
		calendar.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		CalDavCalendarResource copy = CalDavCalendarResource.CREATOR.createFromParcel(parcel);
		// The copy equals the original and keeps name, description, id, colour, report, privilege,
		// component and push values; only the push transports come back null.
		assertEquals(calendar, copy);
		assertEquals("Work", copy.getDisplayName());
		assertEquals("Fallback text", copy.getDescription());
		assertEquals("urn:uuid:1", copy.getResourceId());
		assertEquals(calendar.getColor(), copy.getColor());
		assertTrue(copy.supportsReport(c_2.a("DAV:", "sync-collection")));
		// Write itself was not granted, only read and write-content.
		assertFalse(copy.supportsPrivilege(Privilege.write));
		assertTrue(copy.supportsComponent(ComponentType.VEVENT));
		assertFalse(copy.supportsComponent(ComponentType.VJOURNAL));
		assertEquals("T1", copy.getPushTopic());
		assertEquals(calendar.getPushSubscribeUrl(), copy.getPushSubscribeUrl());
		assertEquals(calendar.getAddMemberUrl(), copy.getAddMemberUrl());
		assertNull(copy.getPushTransports());

		CardDavAddressbookResource book = new CardDavAddressbookResource(typed("http://h/b/", -1, CALENDAR));
		parcel = Parcel.obtain();
		book.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Address books round-trip through their own CREATOR with description, report support and
		// privileges intact.
		CardDavAddressbookResource bookCopy = CardDavAddressbookResource.CREATOR.createFromParcel(parcel);
		assertEquals("Fallback text", bookCopy.getDescription());
		assertTrue(bookCopy.supportsReport(c_2.a("DAV:", "sync-collection")));
		assertFalse(bookCopy.supportsPrivilege(Privilege.write));
	}


	@Test
	public void equalityIgnoresWhatNormalisationIgnores() throws Exception
	{
		// Scheme and host case, the "." segment, %7e against ~ and the trailing slash are all
		// normalised away, so a and b are equal with equal hash codes, while c differs in one
		// segment.
		CalDavCalendarResource a = new CalDavCalendarResource(entry("HTTP://Example.COM/cal/./x/%7euser/", ""), null);
		CalDavCalendarResource b = new CalDavCalendarResource(entry("http://example.com/cal/x/~user", ""), null);
		CalDavCalendarResource c = new CalDavCalendarResource(entry("http://example.com/cal/y/~user/", ""), null);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, c);
	}


	@Test
	public void principalProperties() throws Exception
	{
		Principal principal = new PrincipalProperties(entry("http://h/p/u/", "<C:calendar-home-set><D:href>/cal/u/</D:href></C:calendar-home-set>"
			+ "<CS:calendar-proxy-write-for><D:href>/caldav//users/x/</D:href><D:href>::bad</D:href></CS:calendar-proxy-write-for>"
			+ "<CS:calendar-proxy-read-for><D:href>../r/</D:href></CS:calendar-proxy-read-for>"
			+ "<C:calendar-user-address-set><D:href>mailto:u@h</D:href></C:calendar-user-address-set>"));
		// An absolute-path href resolves against the principal's host.
		assertEquals(List.of(URI.create("http://h/cal/u/")), list(principal.getCalendarHomeSet()));
		// The empty segment in //users is collapsed, and the unparseable ::bad is dropped rather
		// than failing the whole list.
		assertEquals(List.of(URI.create("http://h/caldav/users/x/")), list(principal.getProxyWriteFor()));
		assertEquals(List.of(URI.create("http://h/p/r/")), list(principal.getProxyReadFor()));
		// A mailto URI is kept unchanged.
		assertEquals(List.of(URI.create("mailto:u@h")), list(principal.getCalendarUserAddresses()));
		// Principals compare by URL alone; the property lists play no part.
		assertEquals(principal, new PrincipalProperties(entry("http://h/p/u/", "")));

		Principal empty = new PrincipalProperties(entry("http://h/p/v/", ""));
		// Missing properties give empty iterables rather than null.
		assertTrue(list(empty.getCalendarHomeSet()).isEmpty());
		assertTrue(list(empty.getProxyWriteFor()).isEmpty());
		assertTrue(list(empty.getProxyReadFor()).isEmpty());
		assertTrue(list(empty.getCalendarUserAddresses()).isEmpty());
	}
}
