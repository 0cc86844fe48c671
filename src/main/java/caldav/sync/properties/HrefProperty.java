/*
 * Builds a text property from a name and namespace with no element, so it can be requested but not
 * read.
 */
package caldav.sync.properties;

import g.a.B.c_2;

/**
 * A property whose value is one DAV:href, requested by name and namespace.
 */
public class HrefProperty extends TextProperty {

	public HrefProperty(String name, String namespace) {
		super(c_2.a(namespace, name), null);
	}
}
