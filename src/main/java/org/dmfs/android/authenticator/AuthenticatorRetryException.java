/*
 * A checked exception that carries only a message.
 */
package org.dmfs.android.authenticator;

/**
 * The authenticator can not answer now; the sync is to be tried again later.
 */
public class AuthenticatorRetryException extends Exception
{
	public AuthenticatorRetryException(String message)
	{
		super(message);
	}
}
