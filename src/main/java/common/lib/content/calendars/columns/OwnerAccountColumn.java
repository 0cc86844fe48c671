/*
 * Writes the owner into ownerAccount; the CharSequence is turned into a String because
 * ContentValues has no put for CharSequence.
 */
package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's owner (ownerAccount): the owner's mail address.
 */
public final class OwnerAccountColumn implements Column
{
	private final CharSequence value;


	public OwnerAccountColumn(CharSequence value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("ownerAccount", value.toString());
	}
}
