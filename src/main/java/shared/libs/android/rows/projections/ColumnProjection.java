/*
 * Holds the column names a query asks for; the varargs array is kept as given.
 */
package shared.libs.android.rows.projections;

/**
 * The columns a row set reads.
 */
public final class ColumnProjection
{
	public final String[] columns;


	public ColumnProjection(String... columns)
	{
		this.columns = columns;
	}
}
