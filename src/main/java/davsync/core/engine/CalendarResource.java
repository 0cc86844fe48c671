/*
 * An abstract base that calls CollectionInfo with a null argument, so subclasses can be built
 * without arguments.
 */
package davsync.core.engine;

import common.lib.calendarstore.CollectionInfo;


/**
 * The contacts sync's name of the engine's {@link CollectionInfo}, without a calendar resource.
 */
public abstract class CalendarResource extends CollectionInfo
{
	protected CalendarResource()
	{
		super(null);
	}
}
