/*
 * Splits a sync-collection report into the client's removed, new or changed URL sets. It raises
 * moreResults when the server reports a 507.
 */
package caldav.sync;

import caldav.sync.properties.DavResource;

/**
 * Sorts the members of a sync-collection report: with an empty token all are new; otherwise they are changed or,
 * answered with 404, removed. A 507 response means the server truncated the result.
 */
class SyncCollectionHandler extends ListingHandler {

	private final boolean initial;

	SyncCollectionHandler(DavClient client, String component, String syncToken) {
		super(client, null, component);
		// A null or empty token means a first sync, so every member counts as new rather than
		// changed.
		initial = syncToken == null || syncToken.isEmpty();
	}

	@Override
	public boolean handle(DavResource member) {
		if (member.getStatus() == 404) {
			client.removedUrls.add(member.getUri().getRawPath());
		}
		else if (member.getStatus() == 507) {
			// The 507 entry adds no URL; it only sets the flag.
			client.moreResults = true;
		}
		else {
			add(member, initial ? client.newUrls : client.changedUrls);
		}
		return true;
	}
}
