/*
 * CollectionSyncer reads items() once per run, then calls read, insert, update, remove or uploaded
 * for each item, and calls commit() last. An item with a null url is one the server does not have
 * yet, and the dirty and deleted flags decide which phase of the sync handles it.
 */
package common.lib.syncer;

/**
 * The local side of a collection sync: the items of one local collection with their sync state, and the writes to them. The
 * writes are queued until {@link #commit()}.
 *
 * @param <T>
 *            the data of one item, as the remote side reads and writes it.
 */
public interface LocalSource<T>
{
	/**
	 * The local items of the collection.
	 */
	Iterable<Item> items();

	/**
	 * The data of a local item for upload, or null if it can not be read.
	 */
	T read(Item item);

	/**
	 * Stores an item that is new on the server.
	 */
	void insert(String url, String etag, T data);

	/**
	 * Replaces a local item by the server's version; it is no longer dirty.
	 */
	void update(Item item, String etag, T data);

	/**
	 * Removes a local item for good.
	 */
	void remove(Item item);

	/**
	 * Records a successful upload: the item is no longer dirty and has the given URL and ETag.
	 */
	void uploaded(Item item, String url, String etag);

	/**
	 * Applies the queued writes.
	 *
	 * @return whether anything changed.
	 */
	boolean commit();

	/**
	 * One local item: its row id, the URL and ETag of its server copy (null while it is new), and whether it was changed or
	 * deleted locally since the last sync.
	 */
	final class Item
	{
		public final long id;
		/**
		 * This stays null until the first upload succeeds; the sync uses it as the key into the
		 * server's listing.
		 */
		public final String url;
		/**
		 * Holds the ETag from the last sync, which is compared with the server's current one to
		 * detect remote changes.
		 */
		public final String etag;
		public final boolean dirty;
		/**
		 * A deleted item that has a URL also has its server copy deleted, unless the server's
		 * version wins.
		 */
		public final boolean deleted;


		public Item(long id, String url, String etag, boolean dirty, boolean deleted)
		{
			this.id = id;
			this.url = url;
			this.etag = etag;
			this.dirty = dirty;
			this.deleted = deleted;
		}
	}
}
