/*
 * Turns an iCalendar feed into the item model of the CalDAV sync client. read performs the GET,
 * parses the body and records a sync state; feed caches that result and turns a failed read into
 * an HttpStatusException. fetchChanges splits the cached feed by UID into one small VCalendar per
 * item, each with the feed's time zones, and fetchCalendar hands these out, so it finds items only
 * after a fetchChanges call.
 */
package org.dmfs.webcal;

import android.content.Context;

import app.core.logging.Logger;
import caldav.ical.ComponentBase;
import caldav.ical.ICalParser;
import caldav.ical.ICalReader;
import caldav.sync.CalDavSyncClient;
import caldav.sync.exceptions.HttpStatusException;
import caldav.sync.requests.GetRequest;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shared.libs.utils.CertificateParser;

/**
 * A client for an iCalendar feed (webcal): one GET reads the whole calendar, whose events are handed out as items (one per
 * UID, with the feed's time zones), each with a digest of its content as ETag.
 */
public class WebCalClient extends CalDavSyncClient
{
	private static final String TAG = "org.dmfs.webcal.WebCalClient";

	/**
	 * The headers of every feed request.
	 */
	public static final Header[] DEFAULTS = { new BasicHeader("Accept", "text/calendar, */*;q=0.5") };

	private final Context context;
	private final Map<String, VCalendar> items = new HashMap<>();
	private VCalendar feed;
	private String feedState;
	private GetRequest lastGet;


	/**
	 * @param url
	 *            the feed URL, webcal:// or http(s)://
	 */
	public WebCalClient(Context context, String url)
	{
		super(context, url.startsWith("webcal") ? "http" + url.substring(6) : url);
		this.context = context;
	}


	/**
	 * GETs and parses the feed; null if that fails.
	 */
	private VCalendar read()
	{
		// The instance initializer of this anonymous subclass puts each default header on the
		// request; lastGet is kept so feed can report its status code after a failure.
		lastGet = new GetRequest(baseUri)
		{
			{
				for (Header header : DEFAULTS)
				{
					setHeader(header.getName(), header.getValue());
				}
			}
		};
		feed = null;
		InputStream content;
		if (execute(lastGet) && (content = lastGet.getContent()) != null)
		{
			try
			{
				feed = (VCalendar) ICalReader.read(new ICalParser(content, "UTF-8", 29), 93);
			}
			catch (IOException e)
			{
				Logger.warn(TAG, "no iCalendar at " + baseUri, e);
			}
			// Only reached when there was content; releases the response body after the parse
			// attempt, whether it succeeded or not.
			lastGet.getEntity().consumeContent();
		}
		if (feed != null)
		{
			// The server's ETag is preferred; without one, the SHA-1 hex of the serialized feed
			// serves, which stays the same as long as the feed text does.
			feedState = lastGet.getEtag() != null ? lastGet.getEtag() : digest(feed);
		}
		return feed;
	}


	private static String digest(VCalendar calendar)
	{
		return CertificateParser.toHex("", CertificateParser.digest("SHA-1", calendar.toString().getBytes(StandardCharsets.UTF_8)));
	}


	private VCalendar feed()
	{
		if (feed == null && read() == null)
		{
			throw new HttpStatusException(lastGet.getStatusCode(), "GET", "no iCalendar feed at " + baseUri);
		}
		return feed;
	}


	/**
	 * True if the URL gives an iCalendar feed.
	 */
	@Override
	public boolean checkDavSupport()
	{
		return read() != null;
	}


	@Override
	public AbstractCalendarResource loadCalendarResource()
	{
		// Dropping the cache forces a fresh GET, so name, colour and sync state reflect the feed
		// as it is now.
		feed = null;
		VCalendar calendar = feed();
		return new WebCalResource(context, baseUri, calendar.getText("X-WR-CALNAME"), WebCalResource.parseColor(calendar.getValue("X-APPLE-CALENDAR-COLOR")),
			feedState, true);
	}


	/**
	 * Lists every item of the feed as new, with its ETag.
	 */
	@Override
	public void fetchChanges(String syncToken, boolean tasks, boolean useGet)
	{
		VCalendar calendar = feed();
		newUrls.clear();
		changedUrls.clear();
		removedUrls.clear();
		items.clear();
		List<ComponentBase> timezones = calendar.getSubComponents("VTIMEZONE");
		// Only top-level VTODO or VEVENT children are taken, depending on tasks; other kinds in
		// the feed are not listed.
		for (Object component : calendar.getComponents(tasks ? VTodo.class : VEvent.class))
		{
			ComponentBase item = (ComponentBase) component;
			String uid = item.getValue("UID");
			String url;
			try
			{
				// Master and overrides share a UID and so land in one item; a UID "a b" gives the
				// fragment "#a+b". Without a UID the component's whole text is encoded instead, so
				// only identical components merge.
				url = baseUri.getRawPath() + "#" + URLEncoder.encode(uid != null ? uid : item.toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
			VCalendar itemCalendar = items.get(url);
			if (itemCalendar == null)
			{
				itemCalendar = VCalendar.create();
				// Each new item starts with every VTIMEZONE of the feed so that its TZID
				// references can be resolved.
				itemCalendar.components.addAll(timezones);
				items.put(url, itemCalendar);
			}
			itemCalendar.components.add(item);
		}
		for (Map.Entry<String, VCalendar> item : items.entrySet())
		{
			// ETags are computed only after all components are grouped, since a later override
			// changes its item's text.
			item.getValue().setEtag(digest(item.getValue()));
			etagsByUrl.put(item.getKey(), item.getValue().getEtag());
			newUrls.add(item.getKey());
		}
	}


	/**
	 * Nothing to fetch: the items are read with the feed.
	 */
	@Override
	public void multiget(List<String> toFetch)
	{
	}


	@Override
	public VCalendar fetchCalendar(String url)
	{
		return items.get(url);
	}
}
