/*
 * Holds the column names that a query receives as its projection array.
 */
package common.lib.content.model.projections;

/**
 * The columns to read.
 */
public final class ProjectionColumns<T>
{
	public final String[] columns;


	public ProjectionColumns(String... columns)
	{
		this.columns = columns;
	}
}
