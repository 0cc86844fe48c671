/*
 * Hands the sorted list and the predicate to the superclass constructor, in the reverse of this
 * constructor's parameter order.
 */
package common.lib.support.filters;

import g.a.l.a.b_2;

import org.dmfs.android.servicediscovery.AbstractResource;

import java.util.function.Predicate;


/**
 * The resources of a list that a predicate accepts.
 */
public final class ResourceFilter<T extends AbstractResource> extends b_2<T>
{
	public ResourceFilter(Predicate<T> predicate, ResourceList<T> resources)
	{
		super(resources, predicate);
	}
}
