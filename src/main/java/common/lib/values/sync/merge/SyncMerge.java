/*
 * Checks each remote collection in turn against the local rows still unmatched, takes the first
 * row whose comparison gives 0, and removes that row so it can pair only once. Remote-side events
 * come first, in remote order, and the leftover local rows follow as local-only events.
 */
package common.lib.values.sync.merge;

import common.lib.content.model.ContentRow;

import g.a.n.h.a_2;
import g.a.t.d_2;

import org.dmfs.dav.resources.AbstractCalendarResource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.ToIntBiFunction;


/**
 * Pairs local rows with remote collections: a pair where the comparison gives 0, else a row or a collection alone.
 */
public final class SyncMerge<L, R extends AbstractCalendarResource>
{
	private final Iterable<ContentRow<L>> local;
	private final Iterable<R> remote;
	private final ToIntBiFunction<ContentRow<L>, R> comparison;


	public SyncMerge(Iterable<ContentRow<L>> local, Iterable<R> remote, ToIntBiFunction<ContentRow<L>, R> comparison)
	{
		this.local = local;
		this.remote = remote;
		this.comparison = comparison;
	}


	public List<Event<L, R>> events()
	{
		List<Event<L, R>> events = new ArrayList<>();
		// Matched rows are taken out of this LinkedList copy, so local itself is never changed and
		// each call starts afresh.
		List<ContentRow<L>> rows = new LinkedList<>();
		local.forEach(rows::add);
		for (R collection : remote)
		{
			ContentRow<L> match = null;
			for (ContentRow<L> row : rows)
			{
				// The worst case needs rows times collections comparisons. For example, rows A and
				// B with collection X matching B give (B, X), then (A, none).
				if (comparison.applyAsInt(row, collection) == 0)
				{
					match = row;
					break;
				}
			}
			// With no match, match stays null, and the event carries the collection with no local
			// row.
			rows.remove(match);
			events.add(new Event<>(match, collection));
		}
		for (ContentRow<L> row : rows)
		{
			events.add(new Event<>(row, null));
		}
		return events;
	}


	/**
	 * A local row and a remote collection, either of which may be absent.
	 */
	public static final class Event<L, R>
	{
		private final ContentRow<L> local;
		private final R remote;


		Event(ContentRow<L> local, R remote)
		{
			this.local = local;
			this.remote = remote;
		}


		public a_2<ContentRow<L>> local()
		{
			// The row is handed to the wrapper as it is, null included; a new wrapper is made on
			// each call.
			return new d_2<>(local);
		}


		public a_2<R> remote()
		{
			return new d_2<>(remote);
		}
	}
}
