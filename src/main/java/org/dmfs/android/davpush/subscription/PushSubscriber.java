/*
 * Holds the push token given at construction and hands it back unchanged; nothing else is kept.
 */
package org.dmfs.android.davpush.subscription;

/**
 * This device's push subscription, identified by its push token.
 */
public class PushSubscriber
{
	private final String token;


	public PushSubscriber(String token)
	{
		this.token = token;
	}


	public String getToken()
	{
		return token;
	}
}
