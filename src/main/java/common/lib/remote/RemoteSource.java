package common.lib.remote;

import common.lib.calendarstore.CollectionInfo;

import java.util.List;
import java.util.Set;


/**
 * The remote side of a collection sync: the listing of the server's items made before the sync, and the transfers of single
 * items.
 *
 * @param <T>
 *            the data of one item.
 */
public abstract class RemoteSource<T>
{
	/**
	 * The URLs the listing names as new.
	 */
	public abstract Set<String> newUrls();

	/**
	 * The URLs the listing names as changed.
	 */
	public abstract Set<String> changedUrls();

	/**
	 * The URLs the listing names as removed.
	 */
	public abstract Set<String> removedUrls();

	/**
	 * Whether the listing names every item of the collection, so that an item it does not name is gone from the server.
	 */
	public abstract boolean isCompleteListing();

	/**
	 * The ETag of an item as last listed, fetched or uploaded, or null.
	 */
	public abstract String etag(String url);

	/**
	 * Fetches the given items in one request, for the {@link #fetch(String)} calls that follow.
	 */
	public abstract void prefetch(List<String> urls);

	/**
	 * The server's version of an item, or null if it can not be had.
	 */
	public abstract T fetch(String url);

	/**
	 * Creates an item in the collection.
	 *
	 * @return its URL, or null if the upload failed.
	 */
	public abstract String create(CollectionInfo collection, T data);

	/**
	 * Replaces an item on the server if its ETag still matches; a null ETag overwrites it in any case.
	 *
	 * @return whether the server took the item.
	 */
	public abstract boolean update(CollectionInfo collection, String url, String etag, T data);

	/**
	 * Deletes an item from the server.
	 */
	public abstract void delete(String url, String etag);
}
