/*
 * Binds a service at construction and lets another thread wait for it. The framework callbacks
 * store the converted binder or an unavailable flag under this object's monitor and wake waiters.
 * service loops until an interface arrives, the binding is reported dead or null, or the timeout
 * passes.
 */
package app.core.android.services.binding.connections;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.core.android.services.binding.FutureServiceConnection;
import app.core.android.services.binding.exceptions.AccountServiceException;
import app.core.rpc.exceptions.ServiceUnavailableException;

import java.util.concurrent.TimeoutException;
import java.util.function.Function;


/**
 * Binds the service the intent names on creation and converts its binder with the given function. Callbacks arrive on the
 * main thread, so {@link #service(long)} must be called on another one.
 */
public final class ServiceConnection<T> implements FutureServiceConnection<T>
{
	private final Context context;
	private final Intent intent;
	private final Function<IBinder, T> converter;
	/**
	 * The result of bindService. When it is false no binding exists, so service throws at once and
	 * disconnect does nothing.
	 */
	private final boolean bound;
	private T service;
	private boolean unavailable;

	private final android.content.ServiceConnection connection = new android.content.ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			update(converter.apply(binder), false);
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// A disconnect clears the interface but is not final, so waiters keep waiting for a
			// reconnect until their timeout ends.
			update(null, false);
		}


		@Override
		public void onBindingDied(ComponentName name)
		{
			// A dead or null binding is final, so waiters fail with ServiceUnavailableException
			// instead of timing out.
			update(null, true);
		}


		@Override
		public void onNullBinding(ComponentName name)
		{
			update(null, true);
		}
	};


	public ServiceConnection(Context context, Intent intent, Function<IBinder, T> converter)
	{
		this.context = context;
		this.intent = intent;
		this.converter = converter;
		// Binding starts here, so callbacks may fire before service is first called; update keeps
		// their result for later.
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}


	private synchronized void update(T service, boolean unavailable)
	{
		this.service = service;
		this.unavailable = unavailable;
		notifyAll();
	}


	@Override
	public synchronized T service(long timeout) throws InterruptedException, TimeoutException, AccountServiceException, ServiceUnavailableException
	{
		if (!bound)
		{
			throw new AccountServiceException("can not bind " + intent);
		}
		// The deadline is in milliseconds from the monotonic clock. With timeout 500, end is now +
		// 500, and every wakeup recomputes what is left.
		long end = System.nanoTime() / 1000000 + timeout;
		while (service == null)
		{
			if (unavailable)
			{
				throw new ServiceUnavailableException("no service for " + intent);
			}
			long left = end - System.nanoTime() / 1000000;
			if (left <= 0)
			{
				throw new TimeoutException("no connection to " + intent + " within " + timeout + " ms");
			}
			wait(left);
		}
		return service;
	}


	@Override
	public void disconnect()
	{
		if (bound)
		{
			context.unbindService(connection);
		}
	}
}
