/*
 * Compares resources by the text of their URIs with String.compareTo, so the order is
 * case-sensitive and equal URIs give 0.
 */
package common.lib.ordering.keys;

import org.dmfs.android.servicediscovery.AbstractResource;

import java.util.Comparator;


/**
 * Orders resources by their URL.
 */
public final class ResourceSortKey<T extends AbstractResource> implements Comparator<T>
{
	@Override
	public int compare(T left, T right)
	{
		return left.getUri().toString().compareTo(right.getUri().toString());
	}
}
