/*
 * Pairs a row's URI with its column values as text; values() returns a view that converts single
 * columns on request.
 */
package common.lib.content.model;

import android.net.Uri;

import g.a.n.h.a_2;
import g.a.t.d_2;

import java.util.Map;
import java.util.function.Function;


/**
 * A row read from a content provider: its URI and its column values as text.
 */
public final class ContentRow<T>
{
	private final Uri uri;
	private final Map<String, String> values;


	public ContentRow(Uri uri, Map<String, String> values)
	{
		this.uri = uri;
		this.values = values;
	}


	public Uri uri()
	{
		return uri;
	}


	public Values values()
	{
		// Each call makes a new Values over the same map, so nothing is kept between lookups.
		return new Values();
	}


	public final class Values
	{
		/**
		 * The value of a column, converted; absent when the column is null.
		 */
		public <R> a_2<R> mapped(String column, Function<String, R> function)
		{
			// A column missing from the map gives the same null as a column whose value is null.
			return new g.a.n.h.c.b_2<>(function, new d_2<>(values.get(column)));
		}
	}
}
