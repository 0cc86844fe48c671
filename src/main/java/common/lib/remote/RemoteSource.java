/*
 * Every per-item answer comes from two places: the listing held by the client, and the etags map
 * that this object fills as it fetches, creates and updates items. Reads of an ETag check the map
 * first, so after a transfer the sync sees the newer value. A single instance therefore serves one
 * sync run, and fetch and create must come before any etag() call that should see their result.
 */
package common.lib.remote;

import app.calendar.sync.CalendarResourceRef;
import caldav.ical.ComponentBase;
import caldav.sync.CalDavSyncClient;
import common.lib.calendarstore.CollectionInfo;

import org.dmfs.mimedir.icalendar.VCalendar;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * The remote side of a collection sync: the listing of the server's items made before the sync, and the transfers of single
 * items. This class is the side of a CalDAV calendar, on a {@link CalDavSyncClient} after its {@code fetchChanges}; items are
 * calendar objects, named by their URL paths. Other kinds of collections subclass it and override every method.
 *
 * @param <T>
 *            the data of one item.
 */
public class RemoteSource<T>
{
	/**
	 * This is null when the object is built through the protected constructor; any method of this
	 * class called in that state throws a NullPointerException.
	 */
	private final CalDavSyncClient client;
	/**
	 * ETags of the items fetched or uploaded in this sync, newer than the listing's.
	 */
	private final Map<String, String> etags = new HashMap<>();


	public RemoteSource(CalDavSyncClient client)
	{
		this.client = client;
	}


	protected RemoteSource()
	{
		this(null);
	}


	private static Set<String> set(Iterator<String> urls)
	{
		Set<String> result = new LinkedHashSet<>();
		// Copies the client's iterator into an insertion-ordered set, which keeps the listing's
		// order and lists a URL named twice only once.
		urls.forEachRemaining(result::add);
		return result;
	}


	/**
	 * The URLs the listing names as new.
	 */
	public Set<String> newUrls()
	{
		return set(client.getNewUrls());
	}


	/**
	 * The URLs the listing names as changed.
	 */
	public Set<String> changedUrls()
	{
		return set(client.getChangedUrls());
	}


	/**
	 * The URLs the listing names as removed.
	 */
	public Set<String> removedUrls()
	{
		return set(client.getRemovedUrls());
	}


	/**
	 * Whether the listing names every item of the collection, so that an item it does not name is gone from the server: true
	 * unless the listing holds the changes since a sync token.
	 */
	public boolean isCompleteListing()
	{
		return !client.isUsingSyncToken();
	}


	/**
	 * The ETag of an item as last listed, fetched or uploaded, or null.
	 */
	public String etag(String url)
	{
		// containsKey is checked rather than get, so an entry stored with a null ETag still takes
		// precedence over the listing.
		return etags.containsKey(url) ? etags.get(url) : client.getEtag(url);
	}


	/**
	 * Fetches the given items in one request, for the {@link #fetch(String)} calls that follow.
	 */
	public void prefetch(List<String> urls)
	{
		// Sends one multiget for the whole list; the caller then calls fetch for each URL in turn.
		client.multiget(urls);
	}


	/**
	 * The server's version of an item, or null if it can not be had.
	 */
	@SuppressWarnings("unchecked")
	public T fetch(String url)
	{
		VCalendar calendar = client.fetchCalendar(url);
		if (calendar != null)
		{
			// Records the fetched ETag, so later etag() calls for this URL return it instead of
			// the listing's value.
			etags.put(url, calendar.getEtag());
		}
		// The unchecked cast matches only when T is VCalendar; subclasses with other data override
		// this method.
		return (T) calendar;
	}


	/**
	 * Creates an item in the collection, named after its UID.
	 *
	 * @return its URL, or null if the upload failed.
	 */
	public String create(CollectionInfo collection, T data)
	{
		VCalendar calendar = (VCalendar) data;
		String uid = null;
		for (Object event : calendar.getComponents(null))
		{
			// Keeps the UID of the first component that has one; later components are still looped
			// over but cannot replace it.
			uid = uid != null ? uid : ((ComponentBase) event).getValue("UID");
		}
		// The file name is built from the UID plus ".ics" and passed through normalizeUrl before
		// the create request.
		CalDavSyncClient.UploadResult result = client.createEvent(new CalendarResourceRef(collection.getResource()),
			client.normalizeUrl(uid + ".ics"), calendar);
		// A missing result, ETag or URL all count as a failed upload, so the local item keeps a
		// null URL and stays new.
		if (result == null || result.etag == null || result.url == null)
		{
			return null;
		}
		// Only the raw, still percent-encoded path is kept, because items are named by their
		// paths; the ETag is then stored under that path.
		String url = URI.create(result.url).getRawPath();
		etags.put(url, result.etag);
		return url;
	}


	/**
	 * Replaces an item on the server if its ETag still matches; a null ETag overwrites it in any case.
	 *
	 * @return whether the server took the item.
	 */
	public boolean update(CollectionInfo collection, String url, String etag, T data)
	{
		String newEtag = client.putCalendar(new CalendarResourceRef(collection.getResource()), url, etag, (VCalendar) data);
		if (newEtag != null)
		{
			// Success is judged only by a non-null new ETag, which is stored for later etag()
			// calls.
			etags.put(url, newEtag);
		}
		return newEtag != null;
	}


	/**
	 * Deletes an item from the server (a CalDAV DELETE is sent without the ETag).
	 */
	public void delete(String url, String etag)
	{
		client.deleteResource(url);
	}
}
