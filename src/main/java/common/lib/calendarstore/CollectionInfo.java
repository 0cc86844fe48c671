/*
 * Carries per-collection data through a sync: the remote resource, fixed at construction; the
 * SyncState, set by the caller; and a flag for leftover work. Until they are set, the state is
 * null and the flag is false.
 */
package common.lib.calendarstore;

import app.calendar.sync.SyncState;

import org.dmfs.dav.resources.AbstractCalendarResource;


/**
 * What a collection sync knows of its collection besides the items: the remote collection resource, and whether work was left
 * for a later run.
 */
public class CollectionInfo
{
	private final AbstractCalendarResource resource;
	private boolean pendingWork;
	private SyncState state;


	public CollectionInfo(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}


	public AbstractCalendarResource getResource()
	{
		return resource;
	}


	/**
	 * The state kept with the local collection since its last sync (what the collection supported then).
	 */
	public void setState(SyncState state)
	{
		this.state = state;
	}


	public SyncState getState()
	{
		return state;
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
