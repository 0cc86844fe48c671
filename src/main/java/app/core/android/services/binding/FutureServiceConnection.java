/*
 * Declares a handle to a bound service that can be waited on: callers block in service until the
 * interface arrives, then release the binding with disconnect.
 */
package app.core.android.services.binding;

import app.core.android.services.binding.exceptions.AccountServiceException;
import app.core.rpc.exceptions.ServiceUnavailableException;

import java.util.concurrent.TimeoutException;


/**
 * A binding to a service whose interface becomes available some time after binding.
 */
public interface FutureServiceConnection<T>
{
	/**
	 * Waits up to the given milliseconds for the service and returns its interface.
	 */
	T service(long timeout) throws InterruptedException, TimeoutException, AccountServiceException, ServiceUnavailableException;

	/**
	 * Releases the binding this connection holds.
	 */
	void disconnect();
}
