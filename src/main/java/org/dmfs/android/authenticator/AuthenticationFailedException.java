/*
 * A checked exception that carries only a message; PasswordSource throws it when an account has no
 * password.
 */
package org.dmfs.android.authenticator;

/**
 * The credentials or the token of an account could not be had.
 */
public class AuthenticationFailedException extends Exception
{
	public AuthenticationFailedException(String message)
	{
		super(message);
	}
}
