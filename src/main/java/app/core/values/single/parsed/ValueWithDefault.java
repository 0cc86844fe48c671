package app.core.values.single.parsed;

import app.core.optional.NullableValue;

import java.util.function.Function;


/**
 * The parsed form of an optional string, or a default when the string is absent.
 */
public final class ValueWithDefault<T>
{
	private final Function<String, T> parser;
	private final NullableValue<String> text;


	public ValueWithDefault(Function<String, T> parser, NullableValue<String> text)
	{
		this.parser = parser;
		this.text = text;
	}


	public T value(T defaultValue)
	{
		return text.isPresent() ? parser.apply(text.value()) : defaultValue;
	}
}
