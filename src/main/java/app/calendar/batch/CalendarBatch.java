/*
 * Collects ContentProviderOperations in order and applies them to a single authority in one
 * applyBatch call, reporting whether anything changed. Every commit empties the queue, whether it
 * succeeds or not, so the same batch can be refilled and committed again.
 */
package app.calendar.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;


/**
 * Queues provider operations for one authority; {@link #commit()} applies them as one batch. Back references of queued
 * operations count from the start of the batch, so {@link #size()} before an add is that operation's index.
 */
public class CalendarBatch
{
	private final ContentResolver resolver;
	private final String authority;
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();


	public CalendarBatch(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		this.authority = authority;
	}


	public CalendarBatch add(ContentProviderOperation operation)
	{
		operations.add(operation);
		return this;
	}


	public int size()
	{
		return operations.size();
	}


	/**
	 * Applies and empties the queue. Returns whether any row was inserted, updated or deleted. A failing batch throws
	 * IllegalStateException (nothing of it is kept).
	 */
	public boolean commit()
	{
		// An empty queue returns false without calling the provider.
		if (operations.isEmpty())
		{
			return false;
		}
		try
		{
			boolean changed = false;
			for (ContentProviderResult result : resolver.applyBatch(authority, operations))
			{
				// Inserts report a uri, and updates or deletes report a row count. One inserted
				// row, or any count above zero, marks the batch as changed.
				changed |= result.uri != null || result.count != null && result.count > 0;
			}
			return changed;
		}
		catch (RemoteException | OperationApplicationException e)
		{
			throw new IllegalStateException("batch for " + authority + " failed", e);
		}
		finally
		{
			// Clearing in finally keeps failed operations from being applied again on the next
			// commit.
			operations.clear();
		}
	}
}
