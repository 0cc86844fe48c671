/*
 * Plans the sync from two inputs: the server's listing read through RemoteSource, and the local
 * items with their dirty and deleted flags. Local changes are handled first, and every choice made
 * there edits the shared collections removed, byUrl and download, which the later removal and
 * download passes then read. Every remote delete, upload and fetch counts against one transfer
 * limit; when the limit is reached, the collection is marked as having pending work and sync
 * returns false. Local writes are only queued until commit() is called.
 */
package common.lib.syncer;

import android.text.TextUtils;

import app.core.logging.Logger;
import common.lib.calendarstore.CollectionInfo;
import common.lib.remote.RemoteSource;
import common.lib.syncer.LocalSource.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Syncs the items of one collection between a remote and a local side: local deletions, changes and new items go to the
 * server first (unless the collection is read-only, in which case the server's versions replace them), then what the
 * server's listing names as new, changed or removed comes down in batches.
 */
public class CollectionSyncer
{
	private static final String TAG = "CollectionSyncer";

	private final RemoteSource remote;
	private final LocalSource local;
	private final boolean readOnly;
	/**
	 * When this is set, sync returns true at once and no items are transferred.
	 */
	private final boolean propertiesOnly;
	private final CollectionInfo collection;
	private int batchSize = 50;


	public CollectionSyncer(RemoteSource remote, LocalSource local, boolean readOnly, boolean propertiesOnly, CollectionInfo collection)
	{
		this.remote = remote;
		this.local = local;
		this.readOnly = readOnly;
		this.propertiesOnly = propertiesOnly;
		this.collection = collection;
	}


	/**
	 * Sets how many items are fetched from the server in one request.
	 */
	public void setBatchSize(int batchSize)
	{
		// The value is clamped to at least 1, so the download loop always moves forward; 0 or a
		// negative value becomes 1.
		this.batchSize = Math.max(1, batchSize);
	}


	/**
	 * Runs the sync.
	 *
	 * @param policy
	 *            settles items changed on both sides.
	 * @param limit
	 *            the most items transferred in this run.
	 * @return false if work was left for another run.
	 */
	@SuppressWarnings("unchecked")
	public boolean sync(RetryPolicy policy, int limit)
	{
		Logger.debug(TAG, "collection state: " + collection.getState());
		if (propertiesOnly)
		{
			return true;
		}
		// listed holds the new URLs plus the changed ones; a URL named in both appears only once.
		Set<String> listed = new LinkedHashSet<>(remote.newUrls());
		listed.addAll(remote.changedUrls());
		Set<String> removed = new LinkedHashSet<>(remote.removedUrls());
		Map<String, Item> byUrl = new HashMap<>();
		List<Item> changes = new ArrayList<>();
		// One pass over the local items builds byUrl from the items the server knows and collects
		// the dirty or deleted ones.
		for (Object o : local.items())
		{
			Item item = (Item) o;
			if (item.url != null)
			{
				byUrl.put(item.url, item);
				// With a complete listing, a local item whose URL the listing does not name is
				// treated as removed on the server.
				if (remote.isCompleteListing() && !listed.contains(item.url))
				{
					removed.add(item.url);
				}
			}
			if (item.dirty || item.deleted)
			{
				changes.add(item);
			}
		}

		// transfers counts server transfers across both phases: a remote delete, an upload (once,
		// however many requests it makes) and each fetch add one, while purely local removals add
		// nothing.
		int transfers = 0;
		Set<String> download = new LinkedHashSet<>();
		for (Item item : changes)
		{
			// The limit is checked before each item, so an item not reached here stays dirty and
			// comes up again in the next run.
			if (transfers >= limit)
			{
				return leaveWork();
			}
			// For example, a local etag "1" against a listed etag "2" gives remoteChanged true; an
			// item the listing does not name never counts as changed.
			boolean remoteChanged = item.url != null && listed.contains(item.url) && !TextUtils.equals(item.etag, remote.etag(item.url));
			boolean remoteRemoved = item.url != null && removed.contains(item.url);
			if (item.url == null && (item.deleted || readOnly))
			{
				// never uploaded: nothing on the server to keep it or delete it
				local.remove(item);
			}
			else if (readOnly || (remoteChanged || remoteRemoved) && policy.serverWins() || remoteRemoved && item.deleted)
			{
				// the server's version stays
				local.remove(item);
				// Dropping the item from byUrl makes the download pass insert the server's version
				// as a new local row, because the old row is being removed.
				byUrl.remove(item.url);
				// An item removed on the server is not downloaded; only the local removal is left.
				if (!remoteRemoved)
				{
					download.add(item.url);
				}
			}
			else if (item.deleted)
			{
				// When the server's copy changed, null is passed in place of the item's ETag.
				remote.delete(item.url, remoteChanged ? null : item.etag);
				local.remove(item);
				// Taking the item out of byUrl keeps the removal pass from removing it a second
				// time.
				byUrl.remove(item.url);
				++transfers;
			}
			else
			{
				// conflict is true when the server's copy changed or was removed; under
				// client-wins the upload may then be made without an ETag condition.
				upload(item, remoteChanged || remoteRemoved, policy);
				// The upload puts the item back on the server, so the removal pass must not remove
				// it locally.
				removed.remove(item.url);
				++transfers;
			}
		}

		// Dirty items are skipped here, so a server removal never discards a local change.
		for (String url : removed)
		{
			Item item = byUrl.get(url);
			if (item != null && !item.dirty)
			{
				local.remove(item);
			}
		}

		for (String url : listed)
		{
			Item item = byUrl.get(url);
			// A listed URL is fetched when it has no local item, or when its clean local item has
			// a different ETag. Dirty or deleted items are left to the first phase; for example, a
			// clean item with etag "1" while the server has "2" is fetched.
			if (item == null || !item.dirty && !item.deleted && !TextUtils.equals(item.etag, remote.etag(url)))
			{
				download.add(url);
			}
		}
		// download keeps insertion order: the items where the server wins come first, then the
		// listed URLs.
		List<String> urls = new ArrayList<>(download);
		int next = 0;
		while (next < urls.size())
		{
			if (transfers >= limit)
			{
				return leaveWork();
			}
			// Each batch is capped by batchSize and by the transfers still allowed. For example,
			// with batchSize 50, limit 60 and 20 transfers already used, at most 40 URLs are
			// taken.
			List<String> batch = urls.subList(next, Math.min(urls.size(), next + Math.min(batchSize, limit - transfers)));
			next += batch.size();
			remote.prefetch(batch);
			for (String url : batch)
			{
				Object data = remote.fetch(url);
				// A failed fetch still counts as a transfer and is not retried in this run.
				++transfers;
				if (data == null)
				{
					Logger.warn(TAG, "could not download " + url);
					continue;
				}
				// byUrl decides between insert and update, so items dropped from it earlier come
				// back as new rows.
				Item item = byUrl.get(url);
				if (item == null)
				{
					// remote.etag now returns the ETag that fetch has just stored.
					local.insert(url, remote.etag(url), data);
				}
				else
				{
					local.update(item, remote.etag(url), data);
				}
			}
		}
		return true;
	}


	@SuppressWarnings("unchecked")
	private void upload(Item item, boolean conflict, RetryPolicy policy)
	{
		// When the data can not be read, nothing is recorded and the item stays dirty for a later
		// run.
		Object data = local.read(item);
		if (data == null)
		{
			Logger.warn(TAG, "can not read local item " + item.id);
			return;
		}
		// A new item is created on the server; if that fails, nothing is recorded and the item
		// stays new and dirty.
		if (item.url == null)
		{
			String url = remote.create(collection, data);
			if (url != null)
			{
				local.uploaded(item, url, remote.etag(url));
			}
			return;
		}
		// an item changed on both sides reaches this point only when the client wins
		if (remote.update(collection, item.url, conflict ? null : item.etag, data)
			|| !policy.serverWins() && remote.update(collection, item.url, null, data))
		{
			// Reached when the first update succeeded (conditional on the item's ETag, or without
			// a condition when conflict is set) or, under client-wins, when the unconditional
			// retry succeeded.
			local.uploaded(item, item.url, remote.etag(item.url));
		}
		else
		{
			// Refused under server-wins, or refused twice: the server's copy replaces the local
			// change, and if this fetch fails as well, the item stays dirty.
			Logger.info(TAG, "upload of " + item.url + " refused, taking the server's version");
			Object server = remote.fetch(item.url);
			if (server != null)
			{
				local.update(item, remote.etag(item.url), server);
			}
		}
	}


	private boolean leaveWork()
	{
		// Marks the collection as having pending work before reporting that the run was cut short.
		collection.setPendingWork(true);
		return false;
	}


	/**
	 * Applies the local writes of the sync.
	 */
	public void commit()
	{
		// Nothing reaches the local store until this runs, because sync() only queues writes.
		local.commit();
	}
}
