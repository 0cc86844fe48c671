package common.lib.content.calendars.columns;

import android.content.ContentValues;

import common.lib.content.model.Column;


/**
 * The calendar's owner (ownerAccount): the owner's mail address.
 */
public final class TitleColumn implements Column
{
	private final CharSequence value;


	public TitleColumn(CharSequence value)
	{
		this.value = value;
	}


	@Override
	public void put(ContentValues values)
	{
		values.put("ownerAccount", value.toString());
	}
}
