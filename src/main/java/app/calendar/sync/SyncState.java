/*
 * Immutable value holding a collection state string; equality, hash and toString all use that
 * text.
 */
package app.calendar.sync;

/**
 * The state of a calendar's collection as stored in cal_sync2: what the collection supports (see
 * AbstractCalendarResource.getCapabilities); null reads as empty.
 */
public class SyncState
{
	private final String state;


	public SyncState(String state)
	{
		this.state = state == null ? "" : state;
	}


	@Override
	public boolean equals(Object other)
	{
		// Because null was stored as an empty string, new SyncState(null) equals new
		// SyncState("").
		return other instanceof SyncState && state.equals(other.toString());
	}


	@Override
	public int hashCode()
	{
		return state.hashCode();
	}


	@Override
	public String toString()
	{
		return state;
	}
}
