/*
 * Collects the URLs of items skipped during one sync run in memory and, on finish, writes them to
 * private shared preferences named prefix plus authority. Several threads may report items, so
 * both methods lock the instance; finish replaces whatever set the last run stored under the same
 * key.
 */
package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;


/**
 * Follows one sync run of an account and authority: the items the clients ignored are kept, when the run finishes, in the
 * preferences named by the prefix and the authority, under the account.
 */
public final class SyncUtils implements SyncListener
{
	private final SharedPreferences preferences;
	private final String key;
	private final Set<String> ignored = new HashSet<>();


	public SyncUtils(Context context, String prefix, String authority, Account account)
	{
		preferences = context.getSharedPreferences(prefix + authority, Context.MODE_PRIVATE);
		// The key keeps accounts of one preferences file apart: type "t" and name "a" give "t/a".
		key = account.type + "/" + account.name;
	}


	@Override
	public synchronized void onItemIgnored(String url)
	{
		ignored.add(url);
	}


	/**
	 * Keeps the items ignored in this run, in place of those of the last one.
	 */
	public synchronized void finish()
	{
		// A copy goes to the editor, so later onItemIgnored calls can't change the stored set;
		// apply writes asynchronously.
		preferences.edit().putStringSet(key, new HashSet<>(ignored)).apply();
	}
}
