/*
 * Holds only constant key names, and the private constructor prevents instances.
 */
package common.lib.davclient.keys;

/**
 * Keys of a calendar's sync data (its SyncBundle).
 */
public final class SyncKeys
{
	/**
	 * Changes of the collection's properties made on the device and not yet sent to the server.
	 */
	public static final String PENDING_OPERATIONS = "pending_operations";


	private SyncKeys()
	{
	}
}
