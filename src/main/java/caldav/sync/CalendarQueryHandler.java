/*
 * Handles a calendar-query answer by passing every member, with the client's newUrls set, to
 * ListingHandler.add, and returns true each time so the listing goes on.
 */
package caldav.sync;

import caldav.sync.properties.DavResource;

/**
 * Lists the members a calendar-query matched as new URLs.
 */
class CalendarQueryHandler extends ListingHandler {

	CalendarQueryHandler(CalDavSyncClient client, String ownPath) {
		super(client, ownPath, null);
	}

	@Override
	public boolean handle(DavResource member) {
		add(member, client.newUrls);
		return true;
	}
}
