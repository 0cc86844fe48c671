package common.lib.content.model;

import java.util.List;


/**
 * A condition on rows, as an SQL selection with its arguments.
 */
public interface Predicate
{
	/**
	 * The selection; its arguments are appended to args in the order of their '?'.
	 */
	String selection(List<String> args);
}
