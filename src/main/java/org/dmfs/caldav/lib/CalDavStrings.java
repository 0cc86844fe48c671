/*
 * Re-exports five string resource ids of the shared R class as int constants; they are ids, not
 * the strings, and need a Context to resolve.
 */
package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;


/**
 * The string resources of the CalDAV sync.
 */
public final class CalDavStrings
{
	public static final int default_enable_push = R.string.default_enable_push;
	public static final int sync_range_past_default = R.string.sync_range_past_default;
	public static final int sync_range_future_default = R.string.sync_range_future_default;
	public static final int default_socket_timeout = R.string.default_socket_timeout;
	public static final int default_user_agent = R.string.default_user_agent;
}
