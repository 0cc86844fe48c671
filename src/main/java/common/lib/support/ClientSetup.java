/*
 * Sets a system property for the whole process, so every user of commons-logging in the process is
 * affected.
 */
package common.lib.support;

/**
 * Process-wide set-up of the HTTP client library, done once before the DAV clients run.
 */
public final class ClientSetup
{
	private ClientSetup()
	{
	}


	/**
	 * The library's own (wire) logging is switched off: the clients log through the app's Logger.
	 */
	public static void init()
	{
		// Call this before the first commons-logging Log is created, because the property is read
		// when the log implementation is chosen.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
	}
}
