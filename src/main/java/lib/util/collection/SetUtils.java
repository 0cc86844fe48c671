/*
 * Builds unmodifiable sets on fresh HashSets, so later changes to the source array or set do not
 * show through, and joins strings.
 */
package lib.util.collection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Small helpers for sets of strings.
 */
public final class SetUtils
{
	/**
	 * An unmodifiable set of the given items.
	 */
	@SafeVarargs
	public static <T> Set<T> setOf(T... items)
	{
		// Duplicate items collapse to one element. Iteration follows HashSet order, not argument
		// order.
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(items)));
	}


	public static <T> Set<T> copyOf(Set<T> set)
	{
		return Collections.unmodifiableSet(new HashSet<>(set));
	}


	public static String join(String separator, Iterable<String> items)
	{
		return String.join(separator, items);
	}
}
