/*
 * Hands out token sources only for auth token types that begin with "password:"; forType returns
 * null for every other type. The provider holds no state. Each authTokenSource call builds a new
 * PasswordSource over the AccountManager. That source reads the password and the USER user data
 * again on every authConfig call, so a changed password takes effect without a new source.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import org.dmfs.android.authenticator.config.AuthConfig;


/**
 * Gives the token source of an auth token type. Only the "password:" types (the account manager's password) are served.
 */
public final class AuthenticatorProvider
{
	/**
	 * Returns the provider of the given token type, or null if the type is not served.
	 */
	public static AuthenticatorProvider forType(Context context, String authTokenType)
	{
		// A null type is not served. The prefix match is case-sensitive.
		return authTokenType != null && authTokenType.startsWith("password:") ? new AuthenticatorProvider() : null;
	}


	public AuthTokenSource authTokenSource(Context context, Account account)
	{
		return new PasswordSource(AccountManager.get(context), account);
	}


	/**
	 * The account's password and user name ("USER", else the account name) from the account manager.
	 */
	private static final class PasswordSource implements AuthTokenSource, ConfigurableAuthenticator
	{
		private final AccountManager accountManager;
		private final Account account;


		PasswordSource(AccountManager accountManager, Account account)
		{
			this.accountManager = accountManager;
			this.account = account;
		}


		@Override
		public boolean isExpired()
		{
			// The password never expires here, so callers get no expiry-driven refresh from this
			// source.
			return false;
		}


		@Override
		public void invalidateToken(Context context, Account account)
		{
			// Both the type and the password come from the account argument, not the stored field.
			// The current password is passed as the token to drop, because for these types the
			// token is the password.
			accountManager.invalidateAuthToken(account.type, accountManager.getPassword(account));
		}


		@Override
		public AuthConfig authConfig(Context context) throws AuthenticationFailedException
		{
			String password = accountManager.getPassword(account);
			if (password == null)
			{
				// The caller gets an exception instead of a config with a null password.
				throw new AuthenticationFailedException("no password for " + account.name);
			}
			String user = accountManager.getUserData(account, "USER");
			// If USER is missing or empty, the account name is used. For example, an account "a@b"
			// with USER "" authenticates as "a@b".
			return new Password(TextUtils.isEmpty(user) ? account.name : user, password);
		}
	}
}
