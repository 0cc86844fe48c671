/*
 * An EntityProvider fixed to the events table; it passes the account and table factory straight to
 * its superclass.
 */
package common.lib.calendarstore;

import android.accounts.Account;

import common.lib.content.calendars.tables.EventsTableFactory;
import common.lib.content.model.tables.EntityProvider;


/**
 * The events table of an account.
 */
public final class EventsEntityProvider<T> extends EntityProvider<T>
{
	public EventsEntityProvider(Account account, EventsTableFactory table)
	{
		super(account, table);
	}
}
