/*
 * Collects provider operations, each built at the moment with() is called, and applies them
 * together in one applyBatch call on commit.
 */
package common.lib.content.model.batches;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import common.lib.content.model.operations.Operation;

import java.util.ArrayList;


/**
 * Operations applied together, in one transaction of the provider.
 */
public final class Batch
{
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();


	public Batch with(Iterable<? extends Operation> more)
	{
		for (Operation operation : more)
		{
			operations.add(operation.operation());
		}
		return this;
	}


	public void commit(ContentProviderClient client) throws RemoteException, OperationApplicationException
	{
		// An empty batch makes no call to the client at all.
		if (!operations.isEmpty())
		{
			client.applyBatch(operations);
		}
		// Clearing lets the same Batch be filled again; if applyBatch throws, this line is not
		// reached and the operations stay queued.
		operations.clear();
	}
}
