package app.calendar.sync;

/**
 * The sync state of a calendar as stored in cal_sync2 (the collection's last sync token or ctag); null reads as empty.
 */
public class SyncState
{
	private final String state;


	public SyncState(String state)
	{
		this.state = state == null ? "" : state;
	}


	@Override
	public String toString()
	{
		return state;
	}
}
