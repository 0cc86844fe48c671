/*
 * Supplies the credentials setup for each call. An implementation may fail with the account
 * manager's AuthenticatorException or with AuthenticationFailedException.
 */
package org.dmfs.android.authenticator;

import android.accounts.AuthenticatorException;
import android.content.Context;

import org.dmfs.android.authenticator.config.AuthConfig;


/**
 * Gives the {@link AuthConfig} an HTTP client authenticates with.
 */
public interface ConfigurableAuthenticator
{
	AuthConfig authConfig(Context context) throws AuthenticatorException, AuthenticationFailedException;
}
