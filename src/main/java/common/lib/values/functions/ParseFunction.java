package common.lib.values.functions;

import java.util.function.Function;


/**
 * A function that parses a value of one type into another.
 */
public interface ParseFunction<F, T> extends Function<F, T>
{
}
