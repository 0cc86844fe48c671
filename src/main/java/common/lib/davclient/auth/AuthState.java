/*
 * Pairs an HttpClient auth scheme with its credentials; both fields are final, so a state never
 * changes once it is made.
 */
package common.lib.davclient.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;

/**
 * The authentication a client has negotiated (scheme and credentials), handed to the next client so that it can
 * authenticate its first request right away.
 */
public final class AuthState
{
	public final AuthScheme scheme;
	public final Credentials credentials;


	public AuthState(AuthScheme scheme, Credentials credentials)
	{
		this.scheme = scheme;
		this.credentials = credentials;
	}
}
