/*
 * Tests a column for SQL null; it adds no arguments, so args is left as it was.
 */
package common.lib.content.model.predicates;

import common.lib.content.model.Predicate;

import java.util.List;


public final class IsNull implements Predicate
{
	private final String column;


	public IsNull(String column)
	{
		this.column = column;
	}


	@Override
	public String selection(List<String> args)
	{
		return column + " is null";
	}
}
