/*
 * Defaults.instance lists the service names separated by commas, with no spaces between them.
 */
package common.lib.davclient.services;

/**
 * The DAV services of an account.
 */
public final class DavServices
{
	public static final class Defaults
	{
		/**
		 * The services of an account that names none: calendars and contacts.
		 */
		public static final String instance = "caldav,carddav";
	}
}
