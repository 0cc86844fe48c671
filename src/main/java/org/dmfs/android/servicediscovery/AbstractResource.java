/*
 * Gives discovered resources a Parcelable base whose URI, display name and description getters all
 * return null until a subclass overrides them.
 */
package org.dmfs.android.servicediscovery;

import android.net.Uri;
import android.os.Parcelable;


/**
 * A resource found by service discovery. A subclass that knows its URI, name or description overrides the getter; this base
 * knows none of them and answers null.
 */
public abstract class AbstractResource implements Parcelable
{
	public Uri getUri()
	{
		return null;
	}


	public String getDisplayName()
	{
		return null;
	}


	public String getDescription()
	{
		return null;
	}
}
