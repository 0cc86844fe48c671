/*
 * Declares accountData and a Stub base class for implementations to extend. asInterface turns a
 * bound IBinder back into the interface only when that binder is the local Stub object itself.
 */
package com.smoothsync.smoothsetup.services;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import data.accounts.model.AccountData;


/**
 * The account service interface, in the form AIDL gives it. Only in-process use is supported: the binder is the service.
 */
public interface AccountService extends IInterface
{
	AccountData accountData(Account account) throws RemoteException;

	abstract class Stub extends Binder implements AccountService
	{
		private static final String DESCRIPTOR = "com.smoothsync.smoothsetup.services.AccountService";


		public Stub()
		{
			// Registers this object under DESCRIPTOR, so queryLocalInterface on the same binder
			// returns it.
			attachInterface(this, DESCRIPTOR);
		}


		public static AccountService asInterface(IBinder binder)
		{
			// A null binder gives null rather than an exception.
			if (binder == null)
			{
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof AccountService)
			{
				return (AccountService) local;
			}
			// There is no remote proxy, so a binder from another process is rejected.
			throw new UnsupportedOperationException("the account service runs in another process");
		}


		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
