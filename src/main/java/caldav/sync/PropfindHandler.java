/*
 * Sends every member of a Depth 1 PROPFIND through the ListingHandler filter into the client's
 * newUrls, and never stops early.
 */
package caldav.sync;

import caldav.sync.properties.DavResource;

/**
 * Lists the members of a Depth 1 PROPFIND of the given component as new URLs.
 */
class PropfindHandler extends ListingHandler {

	PropfindHandler(DavClient client, String ownPath, String component) {
		super(client, ownPath, component);
	}

	@Override
	public boolean handle(DavResource member) {
		add(member, client.newUrls);
		return true;
	}
}
