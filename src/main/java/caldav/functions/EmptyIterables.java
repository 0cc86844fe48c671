/*
 * Gives an immutable empty Iterable of any element type.
 */
package caldav.functions;

import java.util.Collections;

public final class EmptyIterables {

	public static <T> Iterable<T> instance() {
		return Collections.emptyList();
	}
}
