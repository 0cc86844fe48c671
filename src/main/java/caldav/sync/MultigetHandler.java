/*
 * Handles the responses of a calendar multiget. Each member's calendar-data text is parsed into a
 * VCalendar, which is tagged with the unquoted ETag and stored in the client's pendingCalendars
 * under its raw path. The client keeps one ICalParser, created on first use and reset for every
 * later response, so responses must be handled one at a time.
 */
package caldav.sync;

import app.core.logging.Logger;
import caldav.ical.ICalParser;
import caldav.ical.ICalReader;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.ResponseHandler;
import caldav.sync.properties.TextProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dmfs.mimedir.icalendar.VCalendar;

import shared.libs.utils.CertificateParser;

/**
 * Parses the calendar-data of each multiget response into the client's pending calendars, keyed by URL.
 */
class MultigetHandler implements ResponseHandler {

	private static final String TAG = "org.dmfs.dav.CalDav";

	private final CalDavSyncClient client;

	MultigetHandler(CalDavSyncClient client) {
		this.client = client;
	}

	@Override
	public boolean handle(DavResource member) {
		String url = member.getUri().getRawPath();
		TextProperty data = (TextProperty) member.a("calendar-data", DavProperties.CALDAV);
		try {
			// A failed status or missing or empty data is thrown so it takes the same path as a
			// parse failure: it is logged, the errors flag is set and the member is skipped.
			if (member.getStatus() != -1 || data == null || data.e()) {
				throw new IllegalArgumentException("no calendar data, status " + member.getStatus());
			}
			InputStream in = new ByteArrayInputStream(data.d().getBytes(StandardCharsets.UTF_8));
			if (client.icalParser == null) {
				client.icalParser = new ICalParser(in, "UTF-8", 29);
			}
			else {
				client.icalParser.reset(in);
			}
			VCalendar calendar = (VCalendar) ICalReader.read(client.icalParser, 93);
			TextProperty etag = (TextProperty) member.a("getetag", DavProperties.DAV);
			calendar.setEtag(etag == null ? null : CertificateParser.unquote(etag.d()));
			client.pendingCalendars.put(url, calendar);
		} catch (Exception e) {
			Logger.warn(TAG, "can't read " + url, e);
			client.errors = true;
		}
		// Always true, so one bad calendar never stops the remaining responses from being handled.
		return true;
	}
}
