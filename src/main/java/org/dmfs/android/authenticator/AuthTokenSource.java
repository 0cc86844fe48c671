/*
 * Sources implement two things: a test for whether the token has expired, and a hook that drops an
 * account's cached token.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;


/**
 * The source of an account's authentication token.
 */
public interface AuthTokenSource
{
	boolean isExpired();

	/**
	 * Drops the token the account manager holds for the account, so that the next request asks the authenticator again.
	 */
	void invalidateToken(Context context, Account account);
}
