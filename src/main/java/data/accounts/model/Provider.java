/*
 * Holds the service settings of an account provider and hands them out as an iterator over the
 * list it was given, which it does not copy.
 */
package data.accounts.model;

import data.accounts.model.settings.ServerSettings;

import java.util.Iterator;
import java.util.List;


/**
 * The provider of an account with the services it offers.
 */
public final class Provider
{
	private final List<ServerSettings> services;


	public Provider(List<ServerSettings> services)
	{
		this.services = services;
	}


	public Iterator<ServerSettings> services()
	{
		return services.iterator();
	}
}
