/*
 * Builds a REPORT sync-collection body holding, in this order, the stored sync-token, the
 * sync-level, an optional result limit and the requested properties. The Depth header stays fixed
 * at 0, and setDepth changes the sync level instead.
 */
package caldav.sync.requests;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

import java.net.URI;

/**
 * REPORT sync-collection (RFC 6578): the members changed since a sync-token ("" or null for all).
 */
public class SyncCollectionRequest extends DavRequest {

	/**
	 * Defaults to "1", the level used when setDepth is never called.
	 */
	private String level = "1";
	private int limit;
	private String token;

	public SyncCollectionRequest(URI uri) {
		super("REPORT", uri);
		// Calls the inherited setDepth directly, because the override would only change the level
		// and leave the header unset.
		super.setDepth(0);
	}

	/**
	 * Sets the DAV:sync-level; the Depth header of this report stays 0.
	 */
	@Override
	public void setDepth(int depth) {
		// Only 1 keeps the level "1"; any other number, including 0, gives "infinite".
		level = depth == 1 ? "1" : "infinite";
	}

	/**
	 * The largest number of results to return, 0 for no limit.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setSyncToken(String token) {
		this.token = token;
	}

	@Override
	protected XmlElement body() {
		// A null token is written as an empty sync-token element, which produces the same body as
		// an empty token.
		XmlElement body = new XmlElement(DavProperties.DAV, "sync-collection")
				.addChild(new XmlElement(DavProperties.DAV, "sync-token").setText(token == null ? "" : token))
				.addChild(new XmlElement(DavProperties.DAV, "sync-level").setText(level));
		// A limit of zero or below adds no limit element.
		if (limit > 0) {
			body.addChild(new XmlElement(DavProperties.DAV, "limit").addChild(new XmlElement(DavProperties.DAV, "nresults").setText(Integer.toString(limit))));
		}
		return body.addChild(prop());
	}
}
