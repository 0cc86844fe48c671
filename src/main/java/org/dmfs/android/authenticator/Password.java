/*
 * An immutable user name and password pair. Every getCredentials call builds a new Apache
 * UsernamePasswordCredentials from it.
 */
package org.dmfs.android.authenticator;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.dmfs.android.authenticator.config.AuthConfig;


/**
 * Authentication with user name and password.
 */
public final class Password implements AuthConfig
{
	private final String userName;
	private final String password;


	public Password(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}


	@Override
	public Credentials getCredentials()
	{
		return new UsernamePasswordCredentials(userName, password);
	}
}
