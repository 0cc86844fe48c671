/*
 * Rebuilds CalDavCalendarResource objects from a Parcel. createFromParcel makes an empty instance
 * with the package-private constructor and fills it with readFromParcel.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CalDavCalendarResourceCreator implements Parcelable.Creator<CalDavCalendarResource>
{
    @Override
    public CalDavCalendarResource createFromParcel(Parcel source)
    {
        CalDavCalendarResource target = new CalDavCalendarResource();
        target.readFromParcel(source);
        return target;
    }

    @Override
    public CalDavCalendarResource[] newArray(int size)
    {
        return new CalDavCalendarResource[size];
    }
}
