package org.dmfs.android.syncutils;

/**
 * Told about the course of a sync.
 */
public interface SyncListener
{
	/**
	 * The item at the given URL is skipped, e.g. because it holds no component of the synced kind.
	 */
	void onItemIgnored(String url);
}
