/*
 * Is turned into one provider operation each time Batch.with collects it.
 */
package common.lib.content.model.operations;

import android.content.ContentProviderOperation;


/**
 * A write to a content provider.
 */
public interface Operation
{
	ContentProviderOperation operation();
}
