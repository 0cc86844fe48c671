/*
 * Copies the current cursor row into ContentValues at construction, so later cursor moves leave
 * the snapshot unchanged; data reads a column back as text and converts it.
 */
package shared.libs.android.rows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.core.optional.NullableValue;

import java.util.function.Function;


/**
 * The values of a row, copied from a cursor at its current position.
 */
public final class RowSnapshot
{
	private final Values values = new Values();


	public RowSnapshot(Cursor cursor)
	{
		DatabaseUtils.cursorRowToContentValues(cursor, values.row);
	}


	public Values values()
	{
		return values;
	}


	public static final class Values
	{
		private final ContentValues row = new ContentValues();


		/**
		 * The value of the column, converted from its text, absent if null.
		 */
		public <T> NullableValue<T> data(String column, Function<String, T> converter)
		{
			// getAsString also renders non-text values, an integer 5 as "5"; the converter never
			// sees null.
			String value = row.getAsString(column);
			return new NullableValue<>(value == null ? null : converter.apply(value));
		}
	}
}
