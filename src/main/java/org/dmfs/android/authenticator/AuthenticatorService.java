/*
 * A bound service that gives the account manager an AbstractAccountAuthenticator for the app's
 * account type. The authenticator is built on the first bind and reused for later binds. It only
 * answers token requests. For a "password:" type it returns the stored password as the token.
 * Adding, editing, confirming or updating an account returns an unsupported-operation error bundle
 * and starts no screen.
 */
package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;


/**
 * The account authenticator of the app's account type (res/xml/authenticator.xml). Accounts are added by the setup with
 * their password; the "password:" auth token is that password.
 */
public final class AuthenticatorService extends Service
{
	private Authenticator authenticator;


	@Override
	public IBinder onBind(Intent intent)
	{
		// Built lazily, so every bind to this service instance returns the same binder.
		if (authenticator == null)
		{
			authenticator = new Authenticator(this);
		}
		return authenticator.getIBinder();
	}


	private static final class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context context;


		Authenticator(Context context)
		{
			super(context);
			this.context = context;
		}


		/**
		 * Builds the error code and message pair that the account manager passes back to the
		 * requesting app as a failure.
		 */
		private static Bundle error(int code, String message)
		{
			Bundle result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, code);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
			return result;
		}


		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no properties to edit");
		}


		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options)
		{
			return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "accounts are added by the app's setup");
		}


		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "can not confirm credentials");
		}


		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			String password = AccountManager.get(context).getPassword(account);
			// Types are checked before the password. A null or foreign type gives a bad-arguments
			// error even when a password exists.
			if (authTokenType == null || !authTokenType.startsWith("password:"))
			{
				return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "unsupported token type " + authTokenType);
			}
			if (password == null)
			{
				// An account without a stored password gets a bad-authentication error, not an
				// empty token.
				return error(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "no password for " + account.name);
			}
			// The account name and type are returned with the token, as the account manager
			// expects in a token result.
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, password);
			return result;
		}


		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			// The label shown for a token type is the type string itself.
			return authTokenType;
		}


		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "credentials are updated by the app's setup");
		}


		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			// Only a null or empty feature list counts as supported. Asking for any feature gives
			// false.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
			return result;
		}
	}
}
