/*
 * Reads a boolean marker from a sync request's extras, so code can tell syncs started by a push
 * message from others.
 */
package org.dmfs.android.davpush.sync;

import android.os.Bundle;


/**
 * Tells push-triggered syncs apart.
 */
public final class PushRegistration
{
	/**
	 * The boolean sync extra that marks a sync requested by a push message.
	 */
	public static final String EXTRA_PUSH_SYNC = "org.dmfs.android.davpush.PUSH_SYNC";


	public static boolean isPushSync(Bundle extras)
	{
		// A missing extra counts as false.
		return extras.getBoolean(EXTRA_PUSH_SYNC, false);
	}
}
