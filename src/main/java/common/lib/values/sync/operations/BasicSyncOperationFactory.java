/*
 * Runs the merge afresh on each operations() call, maps every event through the function, and
 * keeps only the present results, in the merge's event order.
 */
package common.lib.values.sync.operations;

import common.lib.content.model.operations.Operation;
import common.lib.values.sync.merge.SyncMerge;

import g.a.n.h.a_2;

import org.dmfs.dav.resources.AbstractCalendarResource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;


/**
 * The operations that a function gives for the events of a merge (none where it gives an absent one).
 */
public final class BasicSyncOperationFactory<L, R extends AbstractCalendarResource>
{
	private final Function<SyncMerge.Event<L, R>, a_2<Operation>> function;
	private final SyncMerge<L, R> merge;


	public BasicSyncOperationFactory(Function<SyncMerge.Event<L, R>, a_2<Operation>> function, SyncMerge<L, R> merge)
	{
		this.function = function;
		this.merge = merge;
	}


	public List<Operation> operations()
	{
		List<Operation> operations = new ArrayList<>();
		for (SyncMerge.Event<L, R> event : merge.events())
		{
			// The function must return a non-null wrapper for every event, including one-sided
			// events; an absent result simply skips that event.
			a_2<Operation> operation = function.apply(event);
			if (operation.isPresent())
			{
				operations.add(operation.value());
			}
		}
		return operations;
	}
}
