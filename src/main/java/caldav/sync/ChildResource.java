/*
 * Describes a collection found under a parent. Its URI is resolved once against the client's base
 * URI, and its owner is asked of the parent on every call, so it always follows the parent's
 * owner.
 */
package caldav.sync;

import caldav.sync.properties.DavResource;

import java.net.URI;

import org.dmfs.dav.resources.OwnedResource;
import org.dmfs.dav.resources.Principal;

/**
 * A collection found below another one; it has the same owner.
 */
public class ChildResource implements OwnedResource {

	private final URI uri;
	private final OwnedResource parent;

	public ChildResource(DavClient client, DavResource child, OwnedResource parent) {
		// A relative href such as "books/work/" becomes absolute against the base URI; an absolute
		// href stays as it is.
		this.uri = client.baseUri.resolve(child.getUri());
		this.parent = parent;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public Principal owner() {
		return parent.owner();
	}
}
