/*
 * Holds the format key of the stored sync bundle blob; the class cannot be instantiated.
 */
package app.calendar.data;

/**
 * Keys of the blobs the calendar store keeps.
 */
public final class BundleKeys
{
	/** Format key of the SyncBundle blob in cal_sync10. */
	public static final String KEY = "org.dmfs.calendar.syncbundle.1";


	private BundleKeys()
	{
	}
}
