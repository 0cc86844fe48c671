/*
 * Declares a two-way conversion between TYPE value sets and a value, plus a test for single TYPE
 * values.
 */
package lib.util.mapping;

import java.util.Set;


/**
 * Translates between a set of TYPE parameter values and one value of type T.
 */
public interface TypeValueMapper<T>
{
	T valueForTypes(Set<String> types);

	Set<String> typesForValue(T value);

	boolean isKnownType(String type);
}
