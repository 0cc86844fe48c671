/*
 * Parses an optional text on demand: value applies the parser when the text is present and returns
 * the given default otherwise.
 */
package app.core.values.single.parsed;

import g.a.n.h.a_2;

import java.util.function.Function;


/**
 * The parsed form of an optional string, or a default when the string is absent.
 */
public final class ValueWithDefault<T>
{
	private final Function<String, T> parser;
	private final a_2<String> text;


	public ValueWithDefault(Function<String, T> parser, a_2<String> text)
	{
		this.parser = parser;
		this.text = text;
	}


	public T value(T defaultValue)
	{
		// The parser runs again on every call; nothing is cached.
		return text.isPresent() ? parser.apply(text.value()) : defaultValue;
	}
}
