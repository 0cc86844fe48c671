/*
 * Shared filter for handlers of collection listings. Each member response is checked and, if it is
 * a plain member of the synced component, its raw path goes into the set the subclass chooses and
 * its unquoted ETag into the client's etagsByUrl. Failed members set the client's errors flag
 * instead.
 */
package caldav.sync;

import app.core.logging.Logger;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.ResponseHandler;
import caldav.sync.properties.TextProperty;

import java.util.Locale;
import java.util.Set;

import shared.libs.utils.CertificateParser;

/**
 * Records the members of a collection listing in the client's URL sets, with their ETags.
 */
abstract class ListingHandler implements ResponseHandler {

	private static final String TAG = "org.dmfs.dav.CalDav";

	final DavClient client;
	private final String ownPath;
	private final String component;

	/**
	 * @param ownPath
	 *            the path of the collection itself, which is skipped (null if it is not listed)
	 * @param component
	 *            the component synced (e.g. VEVENT); members that declare another one are ignored (null to keep all)
	 */
	ListingHandler(DavClient client, String ownPath, String component) {
		this.client = client;
		this.ownPath = ownPath;
		this.component = component;
	}

	/**
	 * Adds the member's URL to urls, unless it is the collection itself, a sub-collection or of another component.
	 */
	void add(DavResource member, Set<String> urls) {
		// The raw path keeps its percent-encoding, so the URL keys match what the server sent.
		String url = member.getUri().getRawPath();
		// -1 means the properties were returned; any other status marks the sync as having errors,
		// and the member is skipped.
		if (member.getStatus() != -1) {
			Logger.warn(TAG, "error " + member.getStatus() + " for " + url);
			client.errors = true;
			return;
		}
		// A raw path ending in '/' is a sub-collection. The collection's own entry is matched by
		// its decoded path plus '/', compared with ownPath given a trailing '/': ownPath /cal/home
		// matches a member /cal/home. && binds tighter than ||, so a null ownPath turns off only
		// the second test.
		if (url.endsWith("/") || ownPath != null && (member.getUri().getPath() + "/").equals(ownPath.endsWith("/") ? ownPath : ownPath + "/")) {
			return;
		}
		TextProperty type = (TextProperty) member.a("getcontenttype", DavProperties.DAV);
		// Lower-casing and dropping spaces lets the parameters be compared as text:
		// 'text/calendar; component=VEVENT' becomes 'text/calendar;component=vevent'. A missing or
		// empty type gives ''.
		String contentType = type == null || type.e() ? "" : type.d().toLowerCase(Locale.ENGLISH).replace(" ", "");
		// Members whose type has no component parameter are kept; only those naming another
		// component are left out, and they are reported to the listener.
		if (component != null && contentType.contains(";component=") && !contentType.contains(";component=" + component.toLowerCase(Locale.ENGLISH))) {
			if (client.syncListener != null) {
				client.syncListener.onItemIgnored(url);
			}
			return;
		}
		TextProperty etag = (TextProperty) member.a("getetag", DavProperties.DAV);
		// The entry is stored even when the ETag is null, so etagsByUrl holds every URL that was
		// added.
		client.etagsByUrl.put(url, etag == null ? null : CertificateParser.unquote(etag.d()));
		urls.add(url);
	}
}
