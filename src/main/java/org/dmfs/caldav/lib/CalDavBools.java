/*
 * Re-exports three boolean resource ids of the shared R class as constants for the CalDAV code;
 * they need a Context to resolve.
 */
package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;


/**
 * The boolean resources of the CalDAV sync.
 */
public final class CalDavBools
{
	public static final int add_apple_default_alarm = R.bool.add_apple_default_alarm;
	public static final int sync_everything_long_term = R.bool.sync_everything_long_term;
	public static final int sync_everything_regular = R.bool.sync_everything_regular;
}
