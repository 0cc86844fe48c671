/*
 * Builds the clause column=? and adds the value as its single argument.
 */
package common.lib.content.model.predicates;

import common.lib.content.model.Predicate;

import java.util.List;


public final class EqualsPredicate implements Predicate
{
	private final String column;
	private final Object value;


	public EqualsPredicate(String column, Object value)
	{
		this.column = column;
		this.value = value;
	}


	@Override
	public String selection(List<String> args)
	{
		// String.valueOf turns a null value into the text "null", not into an SQL null.
		args.add(String.valueOf(value));
		return column + "=?";
	}
}
