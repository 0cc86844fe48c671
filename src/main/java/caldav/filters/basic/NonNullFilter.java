package caldav.filters.basic;

import java.util.function.Predicate;

/**
 * Passes every element but null.
 */
public final class NonNullFilter<T> implements Predicate<T> {

	@Override
	public boolean test(T element) {
		return element != null;
	}
}
