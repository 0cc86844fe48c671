package caldav.sync.exceptions;

/**
 * The server refused the credentials (401/403).
 */
public class AuthorizationException extends RuntimeException
{
	public AuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
