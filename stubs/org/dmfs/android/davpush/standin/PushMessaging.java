// Stand-in for the device's push messaging service (e.g. Firebase Cloud Messaging), which cannot be had here: it gives
// the token that service assigned to this device, or null while the device has none.
package org.dmfs.android.davpush.standin;

public final class PushMessaging
{
	private static volatile String token;


	public static String getToken()
	{
		return token;
	}


	/** What the service does when it assigns (or withdraws, with null) the device's token. */
	public static void setToken(String newToken)
	{
		token = newToken;
	}
}
