/*
 * Asks the package manager which provider serves an authority and lists its read and write
 * permissions. The list has at most two entries, read first.
 */
package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;


/**
 * The permissions the content provider of an authority asks for its data: its read and write permission.
 */
public final class AuthorityPermissionCheck
{
	private final Context context;
	private final String authority;


	public AuthorityPermissionCheck(Context context, String authority)
	{
		this.context = context;
		this.authority = authority;
	}


	/**
	 * The permissions the provider requires; none if no provider serves the authority.
	 */
	public List<String> requiredPermissions()
	{
		List<String> result = new ArrayList<>(2);
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
		// If no provider resolves the authority, the list is empty instead of null.
		if (info != null)
		{
			if (info.readPermission != null)
			{
				result.add(info.readPermission);
			}
			// A write permission equal to the read permission is not listed twice.
			if (info.writePermission != null && !info.writePermission.equals(info.readPermission))
			{
				result.add(info.writePermission);
			}
		}
		return result;
	}
}
