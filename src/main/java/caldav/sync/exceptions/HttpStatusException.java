package caldav.sync.exceptions;

/**
 * A request got an unexpected HTTP status.
 */
public class HttpStatusException extends RuntimeException
{
	public final int statusCode;


	public HttpStatusException(int statusCode, String method, String message)
	{
		super(method + " " + statusCode + ": " + message);
		this.statusCode = statusCode;
	}
}
