/*
 * Joins the predicates with "and", gathering all of their arguments into one list in the order the
 * predicates are given.
 */
package common.lib.content.model.predicates;

import common.lib.content.model.Predicate;

import java.util.List;


/**
 * Met when each of the predicates is met.
 */
public final class AllOf implements Predicate
{
	private final Predicate[] predicates;


	public AllOf(Predicate... predicates)
	{
		this.predicates = predicates;
	}


	@Override
	public String selection(List<String> args)
	{
		// The leading "1" keeps an empty list valid. For example, a=? and b is null give "1 and
		// (a=?) and (b is null)".
		StringBuilder result = new StringBuilder("1");
		for (Predicate predicate : predicates)
		{
			result.append(" and (").append(predicate.selection(args)).append(')');
		}
		return result.toString();
	}
}
