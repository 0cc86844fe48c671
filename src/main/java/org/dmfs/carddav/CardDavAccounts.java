/*
 * Keeps one Apache HTTP auth cache per account in a static map, created on the first request and
 * held for the life of the process.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.content.Context;

import org.apache.http.client.AuthCache;
import org.apache.http.impl.client.BasicAuthCache;

import java.util.HashMap;
import java.util.Map;


/**
 * What the DAV clients of one account share.
 */
public final class CardDavAccounts
{
	private static final Map<Account, AuthCache> AUTH_CACHES = new HashMap<>();


	private CardDavAccounts()
	{
	}


	/**
	 * The account's authentication cache: a scheme one client negotiated with a host is used by the account's next clients
	 * from their first request on.
	 */
	public static synchronized AuthCache forAccount(Context context, Account account)
	{
		// The method is synchronized, so concurrent callers for one account get the same cache;
		// accounts are compared by name and type.
		return AUTH_CACHES.computeIfAbsent(account, a -> new BasicAuthCache());
	}
}
