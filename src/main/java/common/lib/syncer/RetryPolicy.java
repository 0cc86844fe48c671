/*
 * Wraps one int setting, which CollectionSyncer reads through serverWins() for conflicts and
 * refused uploads.
 */
package common.lib.syncer;

/**
 * How a sync settles an item that changed on both sides.
 */
public class RetryPolicy
{
	/**
	 * The server's version replaces the local change.
	 */
	public static final int SERVER_WINS = 1;

	/**
	 * The local change overwrites the server's version.
	 */
	public static final int CLIENT_WINS = 2;

	private final int conflictPolicy;


	public RetryPolicy(int conflictPolicy)
	{
		this.conflictPolicy = conflictPolicy;
	}


	public boolean serverWins()
	{
		// Only CLIENT_WINS (2) gives false; 1, 0 or any other value gives true.
		return conflictPolicy != CLIENT_WINS;
	}
}
