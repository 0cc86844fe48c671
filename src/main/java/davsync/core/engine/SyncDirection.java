/*
 * Wraps RetryPolicy and hands the conflict policy number to its constructor unchanged.
 */
package davsync.core.engine;

import common.lib.syncer.RetryPolicy;


/**
 * The contacts sync's name of the engine's {@link RetryPolicy}: 1 the server wins, 2 the client wins.
 */
public class SyncDirection extends RetryPolicy
{
	public SyncDirection(int conflictPolicy)
	{
		super(conflictPolicy);
	}
}
