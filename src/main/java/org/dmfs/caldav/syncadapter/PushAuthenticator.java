/*
 * Stores an auth configuration at construction and sets it as the authentication of each DAV
 * client passed to authenticate, so push requests authenticate the same way.
 */
package org.dmfs.caldav.syncadapter;

import app.syncadapter.BaseSyncAdapter;
import caldav.sync.DavClient;

import org.dmfs.android.authenticator.config.AuthConfig;


/**
 * Authenticates a push registration as the sync adapter authenticates the account.
 */
public class PushAuthenticator
{
	private final AuthConfig authConfig;


	public PushAuthenticator(BaseSyncAdapter adapter, AuthConfig authConfig)
	{
		this.authConfig = authConfig;
	}


	/**
	 * Lets the client authenticate at the push URL as at the account's server.
	 */
	public void authenticate(DavClient client)
	{
		client.setAuthentication(authConfig);
	}
}
