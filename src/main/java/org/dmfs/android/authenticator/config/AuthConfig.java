/*
 * Implementations provide the Apache HTTP Credentials used for a request.
 */
package org.dmfs.android.authenticator.config;

import org.apache.http.auth.Credentials;


/**
 * How the HTTP client authenticates an account.
 */
public interface AuthConfig
{
	Credentials getCredentials();
}
