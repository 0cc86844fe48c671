/*
 * Connects a DavResourceAdapter as the remote side and a ContactSyncer as the local side to
 * CollectionSyncer. The superclass supplies all sync behaviour.
 */
package davsync.core.engine;

import common.lib.syncer.CollectionSyncer;
import davsync.core.adapter.DavResourceAdapter;
import davsync.core.contacts.ContactSyncer;


/**
 * The engine's {@link CollectionSyncer} between an address book and its local contacts.
 */
public class SyncRunner extends CollectionSyncer
{
	/**
	 * @param oneWay
	 *            local changes are not sent: the server's versions replace them.
	 * @param oneWayAndServerRO
	 *            one way, and the account syncs the collection's properties only (its "SRO" flag): no contacts are synced.
	 */
	public SyncRunner(DavResourceAdapter remote, ContactSyncer local, boolean oneWay, boolean oneWayAndServerRO, CalendarResource collection)
	{
		// All five arguments go in the same order to CollectionSyncer, which decides what the two
		// flags do.
		super(remote, local, oneWay, oneWayAndServerRO, collection);
	}
}
