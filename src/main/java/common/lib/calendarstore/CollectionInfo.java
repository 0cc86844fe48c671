package common.lib.calendarstore;

import org.dmfs.dav.resources.AbstractCalendarResource;


/**
 * What a collection sync knows of its collection besides the items: the remote collection resource, and whether work was left
 * for a later run.
 */
public class CollectionInfo
{
	private final AbstractCalendarResource resource;
	private boolean pendingWork;


	public CollectionInfo(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}


	public AbstractCalendarResource getResource()
	{
		return resource;
	}


	public boolean hasPendingWork()
	{
		return pendingWork;
	}


	public void setPendingWork(boolean pendingWork)
	{
		this.pendingWork = pendingWork;
	}
}
