/*
 * Sends a Depth 0 PROPFIND for the added properties. It keeps every resource of the multistatus in
 * order and also hands each one to the handler.
 */
package caldav.sync.requests;

import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.xml.XmlElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PropfindRequest extends DavRequest {

	private final List<DavResource> responses = new ArrayList<>();

	public PropfindRequest(URI uri) {
		super("PROPFIND", uri);
		setDepth(0);
	}

	@Override
	protected XmlElement body() {
		return new XmlElement(DavProperties.DAV, "propfind").addChild(prop());
	}

	@Override
	protected boolean onResponse(DavResource resource) {
		// The resource is recorded before the handler decides, so the resource at which the
		// handler stops is still listed.
		responses.add(resource);
		return super.onResponse(resource);
	}

	public Iterator<DavResource> getResponses() {
		return responses.iterator();
	}
}
