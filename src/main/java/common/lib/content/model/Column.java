/*
 * One write step: put adds this column's keys to a ContentValues that several columns fill in
 * turn.
 */
package common.lib.content.model;

import android.content.ContentValues;


/**
 * The value of one column (or of columns that go together) of a row to write.
 */
public interface Column
{
	void put(ContentValues values);
}
