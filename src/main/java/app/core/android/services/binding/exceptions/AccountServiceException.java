/*
 * Checked exception thrown when binding to the service is refused.
 */
package app.core.android.services.binding.exceptions;

/**
 * The service could not be bound.
 */
public class AccountServiceException extends Exception
{
	public AccountServiceException(String message)
	{
		super(message);
	}
}
