/*
 * Asks the factory for its operations again on each iterator() call, so each pass reruns the
 * merge; the result can be handed to Batch.with.
 */
package common.lib.support.operations;

import common.lib.content.model.operations.Operation;
import common.lib.values.sync.operations.BasicSyncOperationFactory;

import java.util.Iterator;


/**
 * The operations that a factory gives for the events of its merge.
 */
public final class EventIntentOperation implements Iterable<Operation>
{
	private final BasicSyncOperationFactory<?, ?> factory;


	public EventIntentOperation(BasicSyncOperationFactory<?, ?> factory)
	{
		this.factory = factory;
	}


	@Override
	public Iterator<Operation> iterator()
	{
		return factory.operations().iterator();
	}
}
