/*
 * Yields the provider permissions this app still lacks. Each iterator() call queries the
 * permissions again and drops granted ones, so the result reflects grants at the time of
 * iteration.
 */
package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import app.core.iterators.decorators.FilteringIterator;

import java.util.Iterator;


/**
 * The permissions of an {@link AuthorityPermissionCheck} that this app has not been granted.
 */
public final class AuthorityPermissionIterable implements Iterable<String>
{
	private final Context context;
	private final AuthorityPermissionCheck check;


	public AuthorityPermissionIterable(Context context, AuthorityPermissionCheck check)
	{
		this.context = context;
		this.check = check;
	}


	@Override
	public Iterator<String> iterator()
	{
		// checkCallingOrSelfPermission also counts the calling process during an IPC call, not
		// only this app.
		return new FilteringIterator<>(check.requiredPermissions().iterator(),
			permission -> context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
	}
}
