/*
 * Adapts a DavConnection to the generic RemoteSource contract for vCards. Listings from the
 * connection become ordered sets, fetched text is parsed into VCard objects, and VCards are
 * serialised back to text for create and update. It keeps no state beyond the connection, so the
 * connection's last listing decides what the URL sets and ETags report.
 */
package davsync.core.adapter;

import app.core.logging.Logger;
import caldav.sync.DavConnection;
import common.lib.calendarstore.CollectionInfo;
import common.lib.remote.RemoteSource;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.mimedir.vcard.VCard;


/**
 * The remote side of a contacts sync: the vCards of an address book on a {@link DavConnection} after its listing.
 */
public class DavResourceAdapter extends RemoteSource<VCard>
{
	private final DavConnection connection;


	public DavResourceAdapter(DavConnection connection)
	{
		this.connection = connection;
	}


	/**
	 * Copies into a LinkedHashSet, so the connection's order is kept while duplicate URLs collapse
	 * into one entry.
	 */
	private static Set<String> set(Iterator<String> urls)
	{
		Set<String> result = new LinkedHashSet<>();
		urls.forEachRemaining(result::add);
		return result;
	}


	@Override
	public Set<String> newUrls()
	{
		return set(connection.getNewUrls());
	}


	@Override
	public Set<String> changedUrls()
	{
		return set(connection.getChangedUrls());
	}


	@Override
	public Set<String> removedUrls()
	{
		return set(connection.getRemovedUrls());
	}


	@Override
	public boolean isCompleteListing()
	{
		return connection.isCompleteListing();
	}


	@Override
	public String etag(String url)
	{
		return connection.getEtag(url);
	}


	@Override
	public void prefetch(List<String> urls)
	{
		connection.multiget(urls);
	}


	@Override
	public VCard fetch(String url)
	{
		String card = connection.fetch(url);
		try
		{
			// A missing resource (null text) and a parse failure both end as null, so callers
			// never see an exception from here.
			return card == null ? null : VCard.parse(card);
		}
		catch (IOException e)
		{
			Logger.warn("DavResourceAdapter", "not a vCard: " + url);
			return null;
		}
	}


	@Override
	public String create(CollectionInfo collection, VCard data)
	{
		// Passes the serialised card and the text of its UID to the connection, and returns the
		// connection's answer unchanged.
		return connection.create(data.toString(), data.getProperty("UID").getText());
	}


	/**
	 * Replaces a vCard if its ETag still matches; a null ETag stands for the one listed (none if it was not listed).
	 */
	@Override
	public boolean update(CollectionInfo collection, String url, String etag, VCard data)
	{
		// The update counts as done only when the upload returns a non-null value.
		return connection.upload(url, etag != null ? etag : connection.getEtag(url), data.toString()) != null;
	}


	@Override
	public void delete(String url, String etag)
	{
		connection.delete(url, etag);
	}
}
