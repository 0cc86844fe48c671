package caldav.sync.exceptions;

/**
 * A response that can not be read.
 */
public class ResponseException extends RuntimeException
{
	public ResponseException(String message)
	{
		super(message);
	}
}
