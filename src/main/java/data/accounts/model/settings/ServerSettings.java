/*
 * Immutable holder of one account service: its series name, its URI and an optional key store, all
 * set once in the constructor and only read back through the getters, with nothing checked or
 * copied.
 */
package data.accounts.model.settings;

import java.net.URI;
import java.security.KeyStore;


/**
 * One service of an account ("caldav", "carddav"): its name, URI and an optional trust store of its own.
 */
public final class ServerSettings
{
	private final String seriesName;
	private final URI uri;
	private final KeyStore keyStore;


	public ServerSettings(String seriesName, URI uri, KeyStore keyStore)
	{
		this.seriesName = seriesName;
		this.uri = uri;
		this.keyStore = keyStore;
	}


	public String seriesName()
	{
		return seriesName;
	}


	public URI getUri()
	{
		return uri;
	}


	/**
	 * The trust store of this service, or null to use the app's.
	 */
	public KeyStore getKeyStore()
	{
		return keyStore;
	}
}
