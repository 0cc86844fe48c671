/*
 * Marks a calendar home collection as an AbstractResource that is Describable. It holds no fields,
 * so writeToParcel writes nothing and describeContents reports no special contents.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;

import org.dmfs.android.servicediscovery.AbstractResource;

public class CalendarHomeResource extends AbstractResource implements Describable
{
    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
