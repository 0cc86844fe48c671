/*
 * Holds the changes of a PROPPATCH exactly as given. The getters return the same map and list
 * objects the constructor received, so later changes to those objects show through.
 */
package caldav.sync.webdav;

import caldav.schema.PropertyName;

import java.util.List;
import java.util.Map;

/**
 * The property changes of a PROPPATCH: values to set and properties to remove (either may be null).
 */
public class PropPatchRequest {

	private final Map<PropertyName<?>, Object> set;
	private final List<PropertyName<?>> removed;

	public PropPatchRequest(Map<PropertyName<?>, Object> set, List<PropertyName<?>> removed) {
		this.set = set;
		this.removed = removed;
	}

	public Map<PropertyName<?>, Object> getSetProperties() {
		return set;
	}

	public List<PropertyName<?>> getRemovedProperties() {
		return removed;
	}
}
