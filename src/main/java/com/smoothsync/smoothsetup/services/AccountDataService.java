/*
 * A bound Android service whose binder answers accountData from the account's URL and SERVICES
 * user data in AccountManager. It builds one ServerSettings per service name, all pointing to the
 * same URL. The binder is created once per service instance and returned on every bind.
 */
package com.smoothsync.smoothsetup.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import common.lib.davclient.services.DavServices;
import data.accounts.model.AccountData;
import data.accounts.model.Provider;
import data.accounts.model.settings.ServerSettings;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;


/**
 * Answers {@link AccountService} (action com.smoothsync.action.ACCOUNT_SERVICE) from the account manager: the account has a
 * service for each name in its user data "SERVICES" (comma separated, "caldav,carddav" if unset), each at the user data "URL".
 * An account without a URL has no services.
 */
public final class AccountDataService extends Service
{
	private final AccountService.Stub binder = new AccountService.Stub()
	{
		@Override
		public AccountData accountData(Account account)
		{
			AccountManager accountManager = AccountManager.get(AccountDataService.this);
			String url = accountManager.getUserData(account, "URL");
			String names = accountManager.getUserData(account, "SERVICES");
			List<ServerSettings> services = new ArrayList<>(2);
			// A missing or empty URL skips the loop, so the Provider is built with an empty list.
			if (!TextUtils.isEmpty(url))
			{
				// Only a null SERVICES falls back to the defaults; a SERVICES value set to an
				// empty string yields no services.
				for (String name : (names == null ? DavServices.Defaults.instance : names).split(","))
				{
					// Names are trimmed and blank entries dropped, so "caldav, ,carddav " gives
					// caldav and carddav.
					if (!name.trim().isEmpty())
					{
						// URI.create throws IllegalArgumentException when the URL is malformed.
						services.add(new ServerSettings(name.trim(), URI.create(url), null));
					}
				}
			}
			return new AccountData(new Provider(services));
		}
	};


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
