package shared.libs.android.rows;

import java.io.Closeable;
import java.util.Iterator;


/**
 * An iterator over resources that are released by {@link #close()}.
 */
public interface ClosableIterator<T> extends Iterator<T>, Closeable
{
}
