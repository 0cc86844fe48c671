package caldav.sync.exceptions;

/**
 * A DAV-level failure.
 */
public class DavException extends Exception
{
	public DavException(String message)
	{
		super(message);
	}
}
