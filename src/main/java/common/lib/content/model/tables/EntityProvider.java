/*
 * Builds a table's URI for the sync adapter of an account, from the factory's table URI and the
 * account's name and type.
 */
package common.lib.content.model.tables;

import android.accounts.Account;
import android.net.Uri;

import app.calendar.data.events.EventHelper;
import common.lib.content.calendars.tables.EventEntityFactory;


/**
 * A table of the calendar provider, addressed as the sync adapter of an account.
 */
public class EntityProvider<T>
{
	private final Account account;
	private final EventEntityFactory table;


	public EntityProvider(Account account, EventEntityFactory table)
	{
		this.account = account;
		this.table = table;
	}


	public Uri uri()
	{
		// This is computed again on every call and never cached.
		return EventHelper.asSyncAdapter(table.tableUri(), account.name, account.type);
	}
}
