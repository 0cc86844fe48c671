/*
 * Rebuilds CardDavAddressbookResource objects from a Parcel. createFromParcel fills a fresh
 * instance with readFromParcel, so only the fields that writeToParcel wrote come back.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CardDavAddressbookResourceCreator implements Parcelable.Creator<CardDavAddressbookResource>
{
    @Override
    public CardDavAddressbookResource createFromParcel(Parcel source)
    {
        CardDavAddressbookResource target = new CardDavAddressbookResource();
        target.readFromParcel(source);
        return target;
    }

    @Override
    public CardDavAddressbookResource[] newArray(int size)
    {
        return new CardDavAddressbookResource[size];
    }
}
