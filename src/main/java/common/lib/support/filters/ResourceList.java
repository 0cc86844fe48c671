/*
 * Copies the given list before sorting it, so the caller's list is left unchanged and the order is
 * fixed at construction.
 */
package common.lib.support.filters;

import common.lib.ordering.keys.ResourceSortKey;

import org.dmfs.android.servicediscovery.AbstractResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * Resources in the order of a sort key.
 */
public final class ResourceList<T extends AbstractResource> implements Iterable<T>
{
	private final List<T> resources;


	public ResourceList(List<T> resources, ResourceSortKey<T> key)
	{
		this.resources = new ArrayList<>(resources);
		// List.sort is stable, so resources with equal URIs keep the order in which they were
		// given.
		this.resources.sort(key);
	}


	@Override
	public Iterator<T> iterator()
	{
		return resources.iterator();
	}
}
