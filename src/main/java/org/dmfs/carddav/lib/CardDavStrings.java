/*
 * Re-exports one string resource id so the sync adapters can use it by constant.
 */
package org.dmfs.carddav.lib;

/**
 * The string resources shared by the sync adapters.
 */
public final class CardDavStrings
{
	public static final int force_account_read_only = R.string.force_account_read_only;
}
