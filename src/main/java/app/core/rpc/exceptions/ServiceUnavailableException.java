/*
 * Checked exception for a service whose binding yields no usable interface.
 */
package app.core.rpc.exceptions;

/**
 * The bound service gave no binder or its binding died.
 */
public class ServiceUnavailableException extends Exception
{
	public ServiceUnavailableException(String message)
	{
		super(message);
	}
}
