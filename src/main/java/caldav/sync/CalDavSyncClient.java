/*
 * Talks to a CalDAV server at one base URL. It probes DAV support with OPTIONS, discovers
 * principals and their calendar collections, and loads one collection's properties. It lists
 * changed items through sync-collection, calendar-query or a plain PROPFIND, fetches items by
 * multiget or GET, and uploads, deletes or property-patches them. The listing methods clear the
 * changedUrls, removedUrls and newUrls collections of DavClient and hand this client to a response
 * handler; fetchChanges picks the method and records the choice in usingSyncToken and
 * calendarQueryAllowed. checkDavSupport stores the OPTIONS response that getHeader and
 * loadCalendarResource later read, and fetchCalendar consults pendingCalendars, which multiget
 * clears, before falling back to GET.
 */
package caldav.sync;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import app.calendar.sync.CalendarResourceRef;
import caldav.execution.RequestExecutor;
import caldav.filters.basic.NonNullFilter;
import caldav.functions.EmptyIterables;
import caldav.functions.iterables.FilteredIterable;
import caldav.http.HttpClientHolder;
import caldav.http.MultiStatusResponse;
import caldav.http.entities.PropFindEntity;
import caldav.http.entities.PropPatchEntity;
import caldav.ical.ComponentBase;
import caldav.ical.ICalParser;
import caldav.ical.ICalReader;
import caldav.iterators.adapters.composite.FlatIterable;
import caldav.iterators.adapters.decorators.TransformedIterable;
import app.core.logging.Logger;
import caldav.schema.PropertyName;
import caldav.sync.acl.Acl;
import caldav.sync.basic.BasicDav;
import caldav.sync.core.CoreDav;
import caldav.sync.exceptions.AuthorizationException;
import caldav.sync.exceptions.DavException;
import caldav.sync.exceptions.HttpStatusException;
import caldav.sync.exceptions.ResponseException;
import caldav.sync.principal.PrincipalDefinitions;
import caldav.sync.properties.CalendarComponentSetProperty;
import caldav.sync.properties.CalendarUserAddressSetProperty;
import caldav.sync.properties.CalendarHomeSetProperty;
import caldav.sync.properties.CalendarProxyWriteForProperty;
import caldav.sync.properties.CustomProperty;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.HrefProperty;
import caldav.sync.properties.CurrentUserPrivilegeSetProperty;
import caldav.sync.properties.CalendarProxyReadForProperty;
import caldav.sync.properties.ResourceTypeProperty;
import caldav.sync.push.ApplePush;
import caldav.sync.query.CalendarQuery;
import caldav.sync.query.ComponentFilter;
import caldav.sync.query.TimeRangeFilter;
import caldav.sync.requests.CalendarQueryRequest;
import caldav.sync.requests.DeleteRequest;
import caldav.sync.requests.GetRequest;
import caldav.sync.requests.MultigetRequest;
import caldav.sync.requests.OptionsRequest;
import caldav.sync.requests.PostRequest;
import caldav.sync.requests.PropfindRequest;
import caldav.sync.requests.PutRequest;
import caldav.sync.requests.SyncCollectionRequest;
import caldav.sync.webdav.Depth;
import caldav.sync.webdav.PropPatchRequest;
import caldav.sync.webdav.ResourceProperties;
import caldav.sync.webdav.sharing.SharingProperties;
import caldav.transport.ResponseHandlers;
import caldav.transport.body.BufferedEntity;
import caldav.transport.errors.NotFoundException;
import caldav.transport.errors.ProtocolViolationException;
import caldav.transport.errors.ResponseParseException;
import caldav.transport.errors.ServerErrorException;
import caldav.transport.errors.UnauthorizedException;
import shared.libs.utils.CertificateParser;
import caldav.xml.XmlElement;
import caldav.xml.XmlException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.davpush.properties.DavPush;
import org.dmfs.android.syncutils.SyncListener;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.FallbackValue;
import org.dmfs.dav.resources.OwnedResource;
import org.dmfs.dav.resources.Principal;
import org.dmfs.dav.resources.PrincipalProperties;
import org.dmfs.dav.resources.SimpleOwnedResource;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.webcal.WebCalProperties;
import org.dmfs.webcal.WebCalResource;

public class CalDavSyncClient extends DavClient {

	/**
	 * Matches every run, including empty runs, of characters other than ASCII letters, digits,
	 * underscore, dot and hyphen; normalizeUrl deletes those runs, so only characters from that
	 * set remain.
	 */
	private static final Pattern INVALID_PATH_CHARS = Pattern.compile("[^a-zA-Z0-9_\\.-]*");

	/**
	 * Fallback paths that findCalendars tries in this order, after any paths derived from the
	 * given home-set URL; listCalendars resolves each against baseUri.
	 */
	protected final static String[] WELL_KNOWN_PATHS = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/", "/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };

	/**
	 * Built once per client from a new HttpClientFactory; the PROPPATCH and PROPFIND entities of
	 * updateProperties and loadCalendarResource are created with it.
	 */
	private final HttpClientHolder httpClient;

	/**
	 * Component type chosen by fetchChanges (VTodo for tasks, VEvent otherwise) and looked for by
	 * checkComponent.
	 */
	private Class<? extends ComponentBase> componentClass;

	/**
	 * OPTIONS response kept by checkDavSupport or setLastResponse; getHeader reads its headers and
	 * loadCalendarResource passes it to the resource it builds.
	 */
	private OptionsRequest lastResponse;

	/**
	 * resource-id values already taken during one findCalendars run; a new set is made at the
	 * start of each run, so a calendar reached twice under different URLs with the same id is
	 * added once.
	 */
	private Set<String> seenResourceIds;

	/**
	 * True after fetchChanges ran sync-collection with a non-empty token, and after
	 * resetSyncState; false after a full sync-collection, a calendar-query or a PROPFIND listing.
	 */
	private boolean usingSyncToken = false;

	/**
	 * Starts true; fetchChanges keeps it true only for a task calendar-query or an event
	 * calendar-query with both range ends, sets it false for the other listings, and
	 * resetSyncState clears it. While it is true, a 500 makes fetchChanges switch to PROPFIND.
	 */
	private boolean calendarQueryAllowed = true;

	/**
	 * Set once any upload returns no usable ETag and a placeholder is stored instead; nothing here
	 * clears it, and hasDummyEtag reports it.
	 */
	private boolean dummyEtag = false;

	/**
	 * Time range for event calendar-queries; only the range constructor sets it, and the filter is
	 * added only when both ends are non-null.
	 */
	private Time rangeStart;
	private Time rangeEnd;

	private Set<String> ignoredIds;

	/**
	 * A value above zero is sent as the sync-collection limit; fetchChanges resets it to 0 after a
	 * 507 or 403 and retries.
	 */
	private int maxResults = 0;

	/**
	 * Only the first constructor stores a Context; scanForCalendars needs one to build
	 * subscribed-calendar resources.
	 */
	private final Context context;

	/**
	 * Keeps a Context for subscription handling and sets no time range, so event calendar-queries
	 * run without a time filter.
	 */
	public CalDavSyncClient(Context context, String baseUrl) {
		super(baseUrl);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);

		this.rangeStart = null;
		this.rangeEnd = null;

		this.context = context;

		this.httpClient = new HttpClientHolder(new HttpClientFactory());
	}

	/**
	 * Create a client to sync the items of a calendar within the given time range.
	 * 
	 * @param baseUrl
	 *            The URL of the calendar.
	 * @param start
	 *            The start of the time range.
	 * @param end
	 *            The end of the time range.
	 */
	public CalDavSyncClient(String baseUrl, Time start, Time end) {
		super(baseUrl);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);

		this.rangeStart = start;
		this.rangeEnd = end;

		// Without a Context, scanForCalendars builds no subscription resources for clients made by
		// this constructor or the next.
		this.context = null;

		this.httpClient = new HttpClientHolder(new HttpClientFactory());
	}

	/**
	 * Create a client to sync a single calendar.
	 * 
	 * @param baseUrl
	 *            The URL of the calendar.
	 */
	public CalDavSyncClient(String baseUrl) {
		super(baseUrl);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);

		this.rangeStart = null;
		this.rangeEnd = null;

		this.context = null;

		this.httpClient = new HttpClientHolder(new HttpClientFactory());
	}

	private UploadResult postEvent(CalDavCalendarResource caldavResource, VCalendar calendar) {
		URI uri = caldavResource.getAddMemberUrl();

		PostRequest postRequest = new PostRequest(uri);
		postRequest.setContentType("text/calendar; charset=utf-8");

		CalendarEntity entity = new CalendarEntity(calendar);

		postRequest.setEntity(entity);

		UploadResult result = new UploadResult();

		if (execute(postRequest)) {
			result.etag = postRequest.getEtag();
			String urlstring = postRequest.getLocation();
			if (urlstring != null) {
				result.url = baseUri.resolve(urlstring).toString();
			}
			// de work around no etag:
			if (TextUtils.equals("no etag returned by david webbox", result.etag) || TextUtils.equals("no etag returned", result.etag)
					|| TextUtils.isEmpty(result.etag)) {
				result.etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtag = true;
			}

			// Fix weak ETags
			if (result.etag != null && (result.etag.startsWith("w/") || result.etag.startsWith("W/"))) {
				result.etag = CertificateParser.unquote(result.etag.substring(2));
			}

			return result;
		} else {
			// On failure the request body is serialized again into a byte buffer so it can be
			// written to the trace log.
			Logger.trace("org.dmfs.dav.CalDav", "could not upload data:\n");
			final ByteArrayOutputStream dump = new ByteArrayOutputStream();
			entity.writeTo(dump);
			Logger.trace("org.dmfs.dav.CalDav", dump.toString());
			return null;
		}
	}

	/**
	 * PUTs the calendar to target resolved against baseUri and returns the new ETag, or null if
	 * the upload failed. With forceNew the PUT is made conditional on no resource existing, so an
	 * existing item is not overwritten; otherwise If-Match carries etag, so the write applies only
	 * to the version the caller last saw.
	 */
	private String uploadCalendarData(CalendarResourceRef resourceRef, String target, String etag, VCalendar calendar, boolean forceNew) {
		PutRequest putRequest = new PutRequest(baseUri.resolve(target));
		putRequest.setContentType("text/calendar; charset=utf-8");
		CalendarEntity entity = new CalendarEntity(calendar);
		putRequest.setEntity(entity);
		if (forceNew) {
			putRequest.setIfNoneMatchAny();
		}
		else {
			putRequest.setIfMatch(etag);
		}
		if (execute(putRequest)) {
			String retag = putRequest.getEtag();
			String url = putRequest.getLocation();

			// de work around no etag:
			if (TextUtils.equals("no etag returned by david webbox", retag) || TextUtils.equals("no etag returned", retag) || TextUtils.isEmpty(retag)) {
				dummyEtag = true;
				retag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
			}

			// Fix weak ETags
			if (retag != null && (retag.startsWith("w/") || retag.startsWith("W/"))) {
				retag = CertificateParser.unquote(retag.substring(2));
			}

			return retag;
		}
		else {
			// retry with an unquoted ETag
			if ((putRequest.getStatusCode() == 412 || putRequest.getStatusCode() == 500) && !forceNew) {
				putRequest = new PutRequest(baseUri.resolve(target));
				putRequest.setContentType("text/calendar; charset=utf-8");
				putRequest.setEntity(new CalendarEntity(calendar));

				Logger.trace("org.dmfs.dav.CalDav", "upload failed with error 412 or 500, triggering unqoted ETag workaround.");

				putRequest.setIfMatchUnquoted(etag);
				if (execute(putRequest)) {
					String retag = putRequest.getEtag();

					// de work around no etag:
					if (TextUtils.equals("no etag returned by david webbox", retag) || TextUtils.equals("no etag returned", retag) || TextUtils.isEmpty(retag)) {
						dummyEtag = true;
						retag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
					}

					return retag;
				}
			}

			Logger.trace("org.dmfs.dav.CalDav", "could not upload data:\n");
			final ByteArrayOutputStream dump = new ByteArrayOutputStream();
			entity.writeTo(dump);
			Logger.trace("org.dmfs.dav.CalDav", dump.toString());
			return null;
		}
	}

	/**
	 * Runs a calendar-query REPORT on baseUri for the getetag and getcontenttype of matching
	 * items, after clearing the URL collections so results of an earlier listing do not mix in. A
	 * 404 becomes DavException and any other failure HttpStatusException; fetchChanges catches
	 * only the latter for its fallbacks, so a missing collection ends the sync.
	 */
	private void runCalendarQuery(CalendarQuery query) throws DavException, HttpStatusException {
		changedUrls.clear();
		removedUrls.clear();
		newUrls.clear();

		CalendarQueryRequest request = new CalendarQueryRequest(baseUri);

		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("getcontenttype"));

		final String ownPath = baseUri.getPath();

		request.setQuery(query);

		request.setResponseHandler(new CalendarQueryHandler(this, ownPath));

		if (execute(request)) {
			return;
		}
		else if (request.getStatusCode() == 404) {
			throw new DavException("calendar query on '" + baseUri + "' failed with 404 Not Found " + request.getResponseMessage());
		}
		else {
			throw new HttpStatusException(request.getStatusCode(), "calendar-query", request.getResponseMessage());
		}
	}

	/**
	 * Runs a Depth 1 sync-collection REPORT starting from syncTokenString; an empty token asks for
	 * the full listing. On success the token returned by the server replaces the inherited
	 * syncToken field, so the next call continues from there; on failure the stored token stays as
	 * it was.
	 */
	private void syncCollection(String syncTokenString, String component) throws DavException, HttpStatusException {
		changedUrls.clear();
		removedUrls.clear();
		newUrls.clear();

		SyncCollectionRequest request = new SyncCollectionRequest(baseUri);
		request.setDepth(1);
		request.setLimit(maxResults);
		request.setSyncToken(syncTokenString);

		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("getcontenttype"));

		request.setResponseHandler(new SyncCollectionHandler(this, component, syncTokenString));

		if (execute(request)) {
			Logger.debug("org.dmfs.dav.CalDav", "sync-token: " + request.getSyncToken());
			syncToken = request.getSyncToken();
		}
		else if (request.getStatusCode() == 404) {
			throw new DavException("sync-collection on '" + baseUri + "' failed with 404 Not Found " + request.getResponseMessage());
		}
		else {
			throw new HttpStatusException(request.getStatusCode(), "sync-collection", request.getResponseMessage());
		}
	}

	/**
	 * Last-resort listing by a Depth 1 PROPFIND of getetag and getcontenttype. The component name
	 * goes to the handler because a plain PROPFIND has no component filter of its own.
	 */
	private void propfind(String component) throws DavException, HttpStatusException {
		Logger.warn("org.dmfs.dav.CalDav", "using propfind request!");
		changedUrls.clear();
		removedUrls.clear();
		newUrls.clear();

		PropfindRequest request = new PropfindRequest(baseUri);
		request.setDepth(1);
		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("getcontenttype"));

		final String ownPath = baseUri.getPath();

		request.setResponseHandler(new PropfindHandler(this, ownPath, component));

		if (execute(request)) {
			return;
		}
		else if (request.getStatusCode() == 404) {
			throw new DavException("propfind on '" + baseUri + "' failed with 404 Not Found " + request.getResponseMessage());
		}
		else {
			throw new HttpStatusException(request.getStatusCode(), "propfind", request.getResponseMessage());
		}
	}

	/**
	 * Outcome of creating an event: the ETag to store and the resource URL, taken from the
	 * Location header of a POST or from the asset path used for a PUT; either may be null.
	 */
	public static class UploadResult {
		public String etag;
		public String url;
	}

	/**
	 * Prefers a POST to the add-member URL when the resource is a CalDavCalendarResource that has
	 * one. If there is none or the POST fails, it PUTs to asset with forceNew, so an existing item
	 * at that path is not replaced. On the PUT path url is asset as passed, not resolved, and etag
	 * is null if the upload failed; the returned object itself is never null.
	 */
	public UploadResult createEvent(CalendarResourceRef resourceRef, String asset, VCalendar calendar) {
		AbstractCalendarResource resource = resourceRef.getResource();
		if (resource instanceof CalDavCalendarResource) {
			CalDavCalendarResource caldavResource = (CalDavCalendarResource) resource;
			// try add-member POST first

			URI memberUrl = caldavResource.getAddMemberUrl();
			if (memberUrl != null) {
				Logger.info("org.dmfs.dav.CalDav", "using add-member on '" + memberUrl + "' to create event");
				UploadResult res = postEvent(caldavResource, calendar);
				if (res != null) {
					return res;
				}
				Logger.error("org.dmfs.dav.CalDav", "add-member POST failed, falling back to PUT");
			}
		}
		Logger.info("org.dmfs.dav.CalDav", "using PUT to create event");
		UploadResult ret = new UploadResult();
		ret.url = asset;
		ret.etag = uploadCalendarData(resourceRef, asset, null, calendar, true);
		return ret;
	}

	/**
	 * Resolves the calendar home sets of the principals found at the given URLs.
	 * 
	 * @param uris
	 *            An Iterable of URI strings.
	 * @return An Iterable of the calendar home sets of the principals.
	 */
	public Iterable<OwnedResource> resolveResources(final Iterable<String> uris) {
		// Each URI string yields principals through listCalendars with depth 1, so proxy
		// principals are included, wrapped in FallbackValue with an empty iterable as fallback.
		// The principal sets are flattened, then each calendar-home-set URI of each principal
		// becomes a SimpleOwnedResource that keeps its principal, and these are flattened again
		// into one Iterable.
		return new FlatIterable<>(new TransformedIterable<>((final Principal principal) -> new TransformedIterable<>(
			(final URI uri) -> new SimpleOwnedResource(uri, principal), principal.getCalendarHomeSet()),
			new FlatIterable<>(new TransformedIterable<>(
				(final String uri) -> (Iterable<Principal>) new FallbackValue<>(() -> listCalendars(uri, 1), EmptyIterables.instance()).value(),
				uris))));
	}

	/**
	 * Parser reused across fetchCalendar calls: created on the first GET and reset onto the
	 * content of each later one.
	 */
	ICalParser icalParser = null;

	/**
	 * Updates an existing item with If-Match on etag; returns the new ETag or null.
	 */
	public String putCalendar(CalendarResourceRef resourceRef, String assetResource, String etag, VCalendar calendar) {
		return uploadCalendarData(resourceRef, assetResource, etag, calendar, false);
	}

	/**
	 * Collects the principal at href with a Depth 0 PROPFIND of its calendar home set and calendar
	 * user addresses; a trailing slash is added first, so "/principals/u" is requested as
	 * "/principals/u/". With depth above 0 it also asks for the proxy read and write lists and
	 * looks up each listed principal with depth - 1; called with 1, the nested lookups run at 0
	 * and request no proxies. Proxy lookups run only when the request succeeds.
	 */
	public Set<Principal> listCalendars(String href, int depth) {

		if (!href.endsWith("/")) {
			href = href + "/";
		}

		final PropfindRequest request = new PropfindRequest(baseUri.resolve(href));
		Logger.debug("org.dmfs.dav.CalDav", "get calendars " + href);
		request.setDepth(0);
		request.addProperty(DavProperties.create(CalendarHomeSetProperty.name(), "urn:ietf:params:xml:ns:caldav"));
		if (depth > 0) {
			request.addProperty(DavProperties.create(CalendarProxyReadForProperty.name(), "http://calendarserver.org/ns/"));
			request.addProperty(DavProperties.create(CalendarProxyWriteForProperty.name(), "http://calendarserver.org/ns/"));
		}
		request.addProperty(DavProperties.create(CalendarUserAddressSetProperty.name(), "urn:ietf:params:xml:ns:caldav"));

		Set<Principal> resources = new HashSet<Principal>();
		// Each response element is wrapped in PrincipalProperties and added to the shared set.
		request.setResponseHandler(response -> {
			resources.add(new PrincipalProperties(response));
			return true;
		});

		if (execute(request)) {
			// iterate over a copy, the set is extended in the loop
			for (Principal resource : new ArrayList<Principal>(resources)) {
				// NonNullFilter drops null entries from the combined read and write lists before
				// they are followed.
				for (URI resourceUri : new FilteredIterable<>(new FlatIterable<>(resource.getProxyReadFor(), resource.getProxyWriteFor()),
						new NonNullFilter<>())) {
					resources.addAll(listCalendars(resourceUri.toString(), depth - 1));
				}
			}
		}

		return resources;
	}

	public void setLastResponse(OptionsRequest lastResponse) {
		this.lastResponse = lastResponse;
	}

	@SneakyThrows
	public void updateProperties(PropPatchRequest changes) {
		PropPatchEntity request = new PropPatchEntity(httpClient);

		// Either list may be null; a null list adds nothing to the request.
		if (changes.getRemovedProperties() != null) {
			for (PropertyName property : changes.getRemovedProperties()) {
				request.remove(property);
			}
		}

		if (changes.getSetProperties() != null) {
			for (Map.Entry<?, ?> property : changes.getSetProperties().entrySet()) {
				request.set((PropertyName) property.getKey(), property.getValue());
			}
		}

		RequestExecutor exe = new RequestExecutor(httpContext);

		MultiStatusResponse multiStatus = null;

		// A server error is retried up to three times, so there are at most four attempts: retry
		// goes 3, 2, 1, 0, and the fourth failure throws HttpStatusException.
		int retry = 3;
		try {
			while (true) {
				multiStatus = null;
				try {
					// Strictness follows the inherited legacyMode flag, read again on each
					// attempt.
					exe.setStrict(!legacyMode);
					multiStatus = exe.execute(baseUri, new BufferedEntity(request, 65536), ResponseHandlers.multiStatus());

					// A multistatus without any response element counts as a protocol error rather
					// than success.
					if (!multiStatus.hasResponses()) {
						throw new ClientProtocolException("no reponses in server response");
					}
					return;
				} catch (ResponseParseException e1) {
					throw new ClientProtocolException("error during PROPPATCH", e1);
				} catch (ProtocolViolationException e1) {
					throw new ClientProtocolException("error during PROPPATCH", e1);
				} catch (NotFoundException e1) {
					// 404 and 401 become this package's DavException and AuthorizationException;
					// parse and protocol errors become ClientProtocolException.
					throw new DavException("calendar at " + baseUri + " not found");
				} catch (UnauthorizedException e1) {
					throw new AuthorizationException("authorization failed", e1);
				} catch (ServerErrorException retryEx) {
					if (retry == 0) {
						throw new HttpStatusException(retryEx.getStatus(), "unexpected error", retryEx.getMessage());
					}
					--retry;
					if (multiStatus != null) {
						multiStatus.release();
					}
				}
			}
		} finally {
			// Releases a parsed response also after the successful return and the no-responses
			// error.
			if (multiStatus != null) {
				multiStatus.release();
			}
		}
	}

	/**
	 * Sends the changes of the calendar's properties made on the device: one per line, "{namespace}name=value", where an
	 * empty value removes the property.
	 */
	public void uploadPendingOperations(Object operations) {
		// Example: in the line {DAV:}displayname=Work the } is at index 5 and the = at 17, giving
		// namespace DAV:, name displayname and value Work, which goes into set; {DAV:}displayname=
		// ends right after the =, so the name goes into removed. Lines not starting with {, or
		// with no } or no later =, are skipped. Only operations.toString() is parsed.
		Map<PropertyName<?>, Object> set = new HashMap<>();
		List<PropertyName<?>> removed = new ArrayList<>();
		for (String line : operations.toString().split("\n")) {
			int close = line.indexOf('}');
			int equals = line.indexOf('=', close);
			if (line.startsWith("{") && close > 0 && equals > close) {
				PropertyName<String> name = new PropertyName<>(line.substring(1, close), line.substring(close + 1, equals), PropertyName::text);
				if (equals + 1 < line.length()) {
					set.put(name, line.substring(equals + 1));
				}
				else {
					removed.add(name);
				}
			}
		}
		updateProperties(new PropPatchRequest(set, removed));
	}

	/**
	 * Lists what changed in the collection: a non-null syncToken uses sync-collection, otherwise
	 * calendar-query unless useGet is set, with PROPFIND as the last resort; tasks selects VTODO
	 * instead of VEVENT. Failed attempts fall back or retry as handled below, and usingSyncToken
	 * and calendarQueryAllowed afterwards tell which path ran.
	 */
	public void fetchChanges(String syncToken, boolean tasks, boolean useGet) throws XmlException, DavException, IOException {

		componentClass = tasks ? VTodo.class : VEvent.class;

		int retry = 5;
		while (true) {
			try {
				if (syncToken != null) {
					Logger.debug("org.dmfs.dav.CalDav", "using sync-collection");
					syncCollection(syncToken, tasks ? "VTODO" : "VEVENT");
					// An empty token here means the full listing just ran, which is not an
					// incremental sync.
					usingSyncToken = !TextUtils.isEmpty(syncToken);
					calendarQueryAllowed = false;
				}
				else if (!useGet) {
					usingSyncToken = false;
					calendarQueryAllowed = true;
					Logger.debug("org.dmfs.dav.CalDav", "using calendar-query");
					CalendarQuery caldavQuery = new CalendarQuery();
					XmlElement filter = null;
					if (tasks) {
						filter = new ComponentFilter("VCALENDAR");
						filter.addChild(new ComponentFilter("VTODO"));
					}
					else {
						XmlElement componentFilter = new ComponentFilter("VEVENT");
						// Without both range ends the event query has no time filter and
						// calendarQueryAllowed becomes false, so a 500 on it is not answered by
						// switching to PROPFIND.
						if (rangeStart != null && rangeEnd != null) {
							componentFilter.addChild(new TimeRangeFilter(rangeStart, rangeEnd));
						}
						else {
							calendarQueryAllowed = false;
						}

						filter = new ComponentFilter("VCALENDAR");
						filter.addChild(componentFilter);
					}
					caldavQuery.setFilter(filter);

					runCalendarQuery(caldavQuery);
				}
				else {
					usingSyncToken = false;
					calendarQueryAllowed = false;
					propfind(tasks ? "VTODO" : "VEVENT");
				}
				return;
			} catch (HttpStatusException e) {
				// fallback for servers that do not support sync-collection
				if (TextUtils.isEmpty(syncToken)
						|| !(e.statusCode == 403 || e.statusCode == 410 || e.statusCode == 412 || e.statusCode == 400)) {
				}
				else {
					// A 400, 403, 410 or 412 with a non-empty token switches to the full listing:
					// syncToken becomes empty, which still takes the sync-collection branch.
					// Example: token "t1" and a 410 take retry from 5 to 4, and the next pass
					// sends an empty token.
					Logger.debug("org.dmfs.dav.CalDav", "sync-collection error, retrying with full sync");
					syncToken = "";
					--retry;
					continue;
				}

				// Applies only when a positive limit was sent; the next pass sends no limit.
				if (maxResults > 0 && (e.statusCode == 507 || e.statusCode == 403)) {
					Logger.debug("org.dmfs.dav.CalDav", "insufficient storage error, retrying without limit");
					maxResults = 0;
					--retry;
					continue;
				}

				// With calendar-query allowed, a 500 sets useGet, so the next pass uses PROPFIND
				// when syncToken is null.
				if (--retry > 0 && e.statusCode == 500 && calendarQueryAllowed) {
					Logger.warn("org.dmfs.dav.CalDav", "Server error when doing a calendar query. Is this an ownCloud Server? Retrying WebDAV method");
					useGet = true;
					continue;
				}

				// This test and the one above both decrement retry whenever they are reached.
				// Example: from 5, repeated 503s outside the calendar-query case take retry to 3
				// after the first failure, to 1 after the second and to -1 after the third, so the
				// error is thrown after three attempts.
				if (--retry > 0 && e.statusCode >= 500) {
					Logger.warn("org.dmfs.dav.CalDav", "Server error - retrying up to " + retry + " times");
					continue;
				}

				// Any other status, or a failure once retries are used up, is rethrown unchanged.
				throw e;
			}
		}
	}

	public void setSyncListener(SyncListener listener) {
		this.syncListener = listener;
	}

	/**
	 * Reports responseUrl to the sync listener as ignored when the calendar holds no component of
	 * the type fetchChanges chose, such as a VCALENDAR with only a VTODO during an event sync.
	 * Nothing is reported without a listener, and the calendar is returned to callers unchanged.
	 * Example for the log: "/cal/abc.ics" is shown as "abc.ics".
	 */
	public void checkComponent(VCalendar calendar, String responseUrl) {
		Set<ComponentBase> events = calendar.getComponents(componentClass);
		if ((events == null || events.size() == 0) && syncListener != null && componentClass != null) {
			syncListener.onItemIgnored(responseUrl);
			Logger.info("org.dmfs.dav.CalDav", "ignoring item with wrong component: " + responseUrl.substring(responseUrl.lastIndexOf('/') + 1));
		}
	}

	/**
	 * PROPFINDs href, with a slash appended, at the given Depth for the properties used to
	 * classify and describe calendar collections, and returns an iterator over the responses, or
	 * null when the request fails. findCalendars uses Depth 0 to inspect one path and
	 * scanForCalendars uses Depth 1 to list children.
	 */
	public Iterator<DavResource> propfindChildren(String href, int depth) {
		if (!href.endsWith("/")) {
			href = href + "/";
		}
		PropfindRequest request = new PropfindRequest(baseUri.resolve(href));
		request.setDepth(depth);
		request.addProperty(DavProperties.create(ResourceTypeProperty.name(), "DAV:"));
		request.addProperty(DavProperties.create("displayname"));
		request.addProperty(DavProperties.create("calendar-color", "http://apple.com/ns/ical/"));
		request.addProperty(DavProperties.create("refreshrate", "http://apple.com/ns/ical/"));
		request.addProperty(DavProperties.create(CurrentUserPrivilegeSetProperty.name()));
		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("resource-id"));
		request.addProperty(DavProperties.create("push-topic"));
		request.addProperty(new HrefProperty("source", "http://calendarserver.org/ns/"));
		request.addProperty(DavProperties.create(CalendarComponentSetProperty.name(), "urn:ietf:params:xml:ns:caldav"));
		request.addProperty(new CustomProperty());

		if (execute(request)) {
			return request.getResponses();
		}
		else {
			return null;
		}
	}

	/**
	 * Calendars keyed by URL; multiget clears it before each request and fetchCalendar removes an
	 * entry as it serves it, so each entry is handed out at most once.
	 */
	Map<String, VCalendar> pendingCalendars = new HashMap<String, VCalendar>();

	/**
	 * Fetches the given hrefs in one calendar-multiget REPORT for getetag and calendar-data. A
	 * null or empty list sends nothing and leaves pendingCalendars as it is. Transport,
	 * authorization and response errors are printed and not rethrown; URLs with no entry in
	 * pendingCalendars are later fetched by GET in fetchCalendar.
	 */
	public void multiget(List<String> toFetch) {
		if (toFetch == null || toFetch.size() == 0) {
			return;
		}

		Logger.debug("org.dmfs.dav.CalDav", "multiget called");
		pendingCalendars.clear();

		MultigetRequest multiget = new MultigetRequest(baseUri);

		multiget.addProperty(DavProperties.create("getetag"));
		multiget.addProperty(DavProperties.create("calendar-data", "urn:ietf:params:xml:ns:caldav"));

		multiget.setHrefs(toFetch);

		multiget.setResponseHandler(new MultigetHandler(this));

		try {
			if (!execute(multiget)) {
				Logger.debug("org.dmfs.dav.CalDav", "multiget failed with code " + multiget.getStatusCode());
				// On a 5xx, for hosts of one particular domain only, the same request runs up to
				// twice more, the second time only if the first retry also gave 5xx.
				if (multiget.getStatusCode() >= 500) {
					if (baseUri.getHost().contains("yahoo.com")) {
						Logger.debug("org.dmfs.dav.CalDav", "retrying");
						execute(multiget);
						if (multiget.getStatusCode() >= 500) {
							Logger.debug("org.dmfs.dav.CalDav", "retrying");
							execute(multiget);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthorizationException e) {
			e.printStackTrace();
		} catch (ResponseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first value of the named header in the last OPTIONS response, or null if there
	 * is no such header or no stored response.
	 */
	public String getHeader(String name) {
		if (lastResponse == null) {
			return null;
		}

		List<Header> headerList = lastResponse.getHeaders(name);
		if (headerList == null || headerList.size() == 0) {
			return null;
		}
		return headerList.get(0).getValue();
	}

	/**
	 * Does nothing for a null or empty path; otherwise sends DELETE to it resolved against baseUri
	 * and does not check the result.
	 */
	public void deleteResource(String assetResource) {
		if (TextUtils.isEmpty(assetResource)) {
			return;
		}
		execute(new DeleteRequest(baseUri.resolve(assetResource)));
	}

	/**
	 * Builds search paths, resolves principals, and scans each calendar home with
	 * scanForCalendars, dropping duplicates by resource-id. If no calendar found lies below
	 * homesetUrl, homesetUrl itself is checked for being a calendar. Returns the list, which may
	 * be empty, or null only if resolveResources yields null.
	 */
	public List<AbstractCalendarResource> findCalendars(String homesetUrl) {
		ArrayList<String> searchPaths = new ArrayList<String>(Arrays.asList(WELL_KNOWN_PATHS));
		if (!TextUtils.isEmpty(homesetUrl)) {
			// Example: "/remote.php/caldav/calendars/u/" is tried first; the caldav/ rule then
			// inserts "/remote.php/caldav/" at index 1, and the .php/ rule inserts "/remote.php/"
			// at index 1 ahead of it, all before the well-known paths.
			searchPaths.add(0, homesetUrl.endsWith("/") ? homesetUrl : homesetUrl + "/");

			// try parent dir
			if (!homesetUrl.endsWith("caldav/") && homesetUrl.contains("caldav/")) {
				searchPaths.add(1, homesetUrl.substring(0, homesetUrl.indexOf("caldav/") + 7));
			}

			if (!homesetUrl.endsWith("caldav.php/") && homesetUrl.contains("caldav.php/")) {
				searchPaths.add(1, homesetUrl.substring(0, homesetUrl.indexOf("caldav.php/") + "caldav.php/".length()));
			}
			else if (!homesetUrl.endsWith(".php/") && homesetUrl.contains(".php/")) {
				searchPaths.add(1, homesetUrl.substring(0, homesetUrl.indexOf(".php/") + ".php/".length()));
			}
		}

		// Made new for each call and shared with scanForCalendars and the check of homesetUrl
		// below, so duplicates across all starting points are caught.
		seenResourceIds = new HashSet<String>();

		// look up the principals first, fall back to the search paths
		Set<String> principals = discoverPrincipals(searchPaths);

		// Principals, when any are found, replace the search paths as the starting strings; each
		// string becomes the calendar home sets of its principals.
		Iterable<OwnedResource> startingPoints = resolveResources(!principals.isEmpty() ? principals : searchPaths);
		if (startingPoints != null) {
			List<AbstractCalendarResource> resources = new ArrayList<AbstractCalendarResource>();
			for (OwnedResource startingPoint : startingPoints) {
				scanForCalendars(startingPoint, resources, 1);
			}
			boolean orphans = true;
			for (AbstractCalendarResource resource : resources) {
				// orphans stays true only if no calendar lies below homesetUrl. With an empty list
				// it is also true. Every calendar lies below a null homesetUrl, as below an empty one.
				orphans &= homesetUrl != null && !resource.getUri().getEncodedPath().startsWith(homesetUrl);
				if (!orphans) {
					break;
				}
			}
			if (orphans) {
				// no calendar found below the given path, check the path itself
				Logger.debug("org.dmfs.dav.CalDav", "additionally looking for calendar in " + homesetUrl);
				// Depth 0 inspects only homesetUrl itself. Any exception, including one from a
				// null homesetUrl, leaves children null and skips this check.
				Iterator<DavResource> children = null;
				try {
					children = propfindChildren(homesetUrl, 0);
				} catch (Exception e) {
					children = null;
				}
				if (children != null) {
					while (children.hasNext()) {
						DavResource child = children.next();
						ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) child.getProperty("resourcetype");
						if (resourceTypeProperty == null) {
							continue;
						}
						Logger.debug("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceTypeProperty.getTypes()));

						if ((resourceTypeProperty.hasType("DAV::collection") || resourceTypeProperty.hasType(":collection")) && resourceTypeProperty.hasType("urn:ietf:params:xml:ns:caldav:calendar")) {
							try {
								// Built with a null owner, unlike calendars from scanForCalendars;
								// besides the resource-id check it is also skipped when an equal
								// resource is already in the list. An IllegalArgumentException
								// from a broken resource is logged and the child skipped.
								CalDavCalendarResource calendarResource = new CalDavCalendarResource(child, null);
								String resourceId = calendarResource.getResourceId();
								if (!TextUtils.isEmpty(resourceId)) {
									if (seenResourceIds.contains(resourceId)) {
										Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendarResource.getUri() + " with ressource-id " + resourceId);
										// this resource-id has already been seen,
										// so skip this one
										continue;
									}
									else {
										Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + calendarResource.getUri());
										seenResourceIds.add(resourceId);
									}
								}
								// this resource-id has not been seen yet or there
								// is no resource-id, add new calendar
								if (!resources.contains(calendarResource)) {
									resources.add(calendarResource);
								}
								continue;
							} catch (IllegalArgumentException e) {
								Logger.error("org.dmfs.dav.CalDav", "could not load calendar resource at " + child.getUri().toString(), e);
								continue; // broken calendar -> ignore
							}
						}
					}
				}
			}
			return resources;
		}
		return null;
	}

	/**
	 * Lists the children of startingPoint with a Depth 1 PROPFIND and sorts them: calendar
	 * collections are added once per resource-id, subscribed collections become WebCal resources
	 * when a Context is present, and other collections are scanned with depth - 1. Address books,
	 * proxy, notification, schedule-inbox and mount-point collections are not descended into.
	 * depth 0 or less does nothing, so from the 1 that findCalendars passes, a nested scan returns
	 * at once.
	 */
	private void scanForCalendars(OwnedResource startingPoint, List<AbstractCalendarResource> resources, int depth) {
		String startingPath = "/";
		String startingPointRawString = startingPoint.getUri().toString();
		if (depth > 0) {
			try {
				startingPath = new URI(startingPointRawString.endsWith("/") ? startingPointRawString : startingPointRawString + "/").getPath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Logger.debug("org.dmfs.dav.CalDav", "looking for calendars in " + startingPointRawString);
			Iterator<DavResource> children = propfindChildren(startingPointRawString, 1);
			// A failed PROPFIND ends the scan of this branch without an error.
			if (children == null) {
				return;
			}
			while (children.hasNext()) {
				DavResource child = children.next();
				ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) child.getProperty("resourcetype");
				if (resourceTypeProperty == null) {
					continue;
				}
				Logger.debug("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceTypeProperty.getTypes()));

				// a real caldav collection
				if ((resourceTypeProperty.hasType("DAV::collection") || resourceTypeProperty.hasType(":collection")) && resourceTypeProperty.hasType("urn:ietf:params:xml:ns:caldav:calendar")) {
					try {
						// The starting point becomes the owner of the calendar.
						CalDavCalendarResource calendarResource = new CalDavCalendarResource(child, startingPoint);
						String resourceId = calendarResource.getResourceId();
						if (!TextUtils.isEmpty(resourceId)) {
							if (seenResourceIds.contains(resourceId)) {
								Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendarResource.getUri() + " with ressource-id " + resourceId);
								// this resource-id has already been seen, so skip
								// this one
								continue;
							}
							else {
								Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + calendarResource.getUri());
								seenResourceIds.add(resourceId);
							}
						}
						// this resource-id has not been seen yet or there is no
						// resource-id, add new calendar
						resources.add(calendarResource);
					} catch (IllegalArgumentException e) {
						Logger.error("org.dmfs.dav.CalDav", "could not load calendar resource at " + child.getUri().toString(), e);
						continue; // broken calendar -> ignore
					}
				}
				// subscribed calendars
				else if (context != null && (resourceTypeProperty.hasType("DAV::collection") && resourceTypeProperty.hasType("http://calendarserver.org/ns/:subscribed"))) {
					try {
						resources.add(WebCalResource.fromResponse(context, child));
					} catch (IllegalArgumentException e) {
						Logger.error("org.dmfs.dav.CalDav", "could not load subscription resource at " + child.getUri().toString(), e);
						// broken subscription -> ignore
					}
					continue;
				}
				// non calendar collections, except the starting folder itself
				else if ((resourceTypeProperty.hasType("DAV::collection") || resourceTypeProperty.hasType(":collection"))
						&& !resourceTypeProperty.hasType("urn:ietf:params:xml:ns:carddav:addressbook")
						&& !resourceTypeProperty.hasType("http://calendarserver.org/ns/:calendar-proxy-write")
						&& !resourceTypeProperty.hasType("http://calendarserver.org/ns/:calendar-proxy-read")
						&& !resourceTypeProperty.hasType("http://calendarserver.org/ns/:notification")
						&& !resourceTypeProperty.hasType("urn:ietf:params:xml:ns:caldav:schedule-inbox")
						&& !resourceTypeProperty.hasType("http://yahoo.com/ns/:mountpoint")
						&& !child.getUri().getPath().equals(startingPath)
						&& !child.getUri().getPath().equals(startingPath.substring(0, startingPath.length() - 1))) {

							Logger.debug("org.dmfs.dav.CalDav", "non-calendar collection found at " + child.getUri().toString());
							try {
								// The child is scanned with the same owner, wrapped as
								// ChildResource; an authorization error or OutOfMemoryError in
								// that subtree is logged, and the scan goes on with the next
								// sibling.
								scanForCalendars(new ChildResource(this, child, startingPoint), resources, depth - 1);
							} catch (AuthorizationException e) {
								Logger.debug("org.dmfs.dav.CalDav", "got authorization error during scan of " + child.getUri().toString() + " - ignoring ...");
							} catch (OutOfMemoryError e) {
								Logger.debug("org.dmfs.dav.CalDav", "ran out of memory during scan of " + child.getUri().toString() + " - ignoring ...");
							}
						}
			}
		}
	}

	public String normalizeUrl(String path) {
		return baseUri.resolve(INVALID_PATH_CHARS.matcher(path).replaceAll("")).toString();
	}

	/**
	 * Returns the calendar for responseUrl from pendingCalendars when an entry exists; otherwise
	 * it GETs the URL, parses it and sets the unquoted ETag of the response on the result.
	 * checkComponent runs on each calendar returned. Returns null when the GET fails, the content
	 * gives no VCalendar, or parsing throws; the response entity is consumed when present.
	 */
	public VCalendar fetchCalendar(String responseUrl) {
		if (pendingCalendars.containsKey(responseUrl)) {
			VCalendar vCalendar = pendingCalendars.get(responseUrl);
			pendingCalendars.remove(responseUrl);

			checkComponent(vCalendar, responseUrl);
			return vCalendar;
		}
		else {
			Logger.debug("org.dmfs.dav.CalDav", "receiving calendar from url: " + responseUrl);

			final GetRequest getRequest = new GetRequest(baseUri.resolve(responseUrl));

			final boolean isSuccess = execute(getRequest);

			if (isSuccess) {
				try {
					if (icalParser == null) {
						icalParser = new ICalParser(getRequest.getContent(), "UTF-8", 29);
					}
					else {
						icalParser.reset(getRequest.getContent());
					}

					VCalendar vCalendar = (VCalendar) ICalReader.read(icalParser, 93);

					if (vCalendar != null) {
						vCalendar.setEtag(CertificateParser.unquote(getRequest.getEtag()));

						getRequest.getEntity().consumeContent();

						checkComponent(vCalendar, responseUrl);
						return vCalendar;
					}

				} catch (Exception e) {
					Logger.debug("org.dmfs.dav.CalDav", " " + e.getMessage());

					e.printStackTrace();
				}
			}

			if (getRequest.getEntity() != null) {
				getRequest.getEntity().consumeContent();
			}
		}
		return null;
	}

	/**
	 * Sends OPTIONS to baseUri, keeps the response in lastResponse and reports CalDAV support when
	 * the DAV header lists calendar or calendar-access and PROPFIND is allowed. Two host-specific
	 * conditions also count, one of them true even when OPTIONS failed.
	 */
	public boolean checkDavSupport() throws IOException {
		lastResponse = new OptionsRequest(baseUri);

		boolean success = execute(lastResponse);
		if (success && lastResponse.lacksDavHeaders()) {
			// Check for Zimbra "shared resources bug"
			Logger.info("org.dmfs.dav.CalDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
			String path = baseUri.getRawPath();
			// Example: raw path "/dav/shared/cal" has its first slash at index 0 and its last at
			// 11, so OPTIONS is repeated on the parent "/dav/", whose response replaces
			// lastResponse; "/cal" has one slash and is not retried.
			if (path != null && path.indexOf("/") != path.lastIndexOf("/")) {
				// Base URI has at least two slashes -> Workaround!
				URI parentUri = baseUri.resolve("..");
				lastResponse = new OptionsRequest(parentUri);
				success = execute(lastResponse);
				if (success) {
					Logger.info("org.dmfs.dav.CalDav", "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}

		return (success && ((lastResponse.hasDavHeader("calendar") || lastResponse.hasDavHeader("calendar-access")) && lastResponse.allowsMethod("PROPFIND")
				// memotoo workaround
				|| lastResponse.allowsMethod("PROPFIND") && lastResponse.allowsMethod("REPORT") && lastResponse.hasDavHeader("1") && baseUri.getHost().equals("sync.memotoo.com")
						&& baseUri.getPath().contains("/calDAV/calendar/")))
				// daum.net workaround
				|| baseUri.getHost().equals("msync.daum.net");
	}

	/**
	 * Clears the URL collections and sets the same flags a successful token-based sync-collection
	 * leaves: incremental, with calendar-query not allowed.
	 */
	public void resetSyncState() {
		changedUrls.clear();
		removedUrls.clear();
		newUrls.clear();
		usingSyncToken = true;
		calendarQueryAllowed = false;
	}

	/**
	 * Loads the collection's own properties with a Depth 0 PROPFIND and builds a
	 * CalDavCalendarResource from them and lastResponse, which is null unless checkDavSupport or
	 * setLastResponse ran. Server errors are retried up to three times, for at most four attempts,
	 * and other failures map to the same exceptions as in updateProperties.
	 */
	@SneakyThrows
	public AbstractCalendarResource loadCalendarResource() {
		PropFindEntity request = new PropFindEntity(httpClient, Depth.zero);

		request.add(CoreDav.Properties.RESOURCE_TYPE);
		request.add(Acl.Properties.CURRENT_USER_PRIVILEGE_SET);
		request.add(BasicDav.Properties.DISPLAY_NAME);
		request.add(CoreDav.Properties.SYNC_TOKEN, ServerSpecific.Properties.GETCTAG, CoreDav.Properties.SUPPORTED_CALENDAR_COMPONENT_SET, CoreDav.Properties.CALENDAR_DESCRIPTION, CoreDav.Properties.RESOURCE_ID, CoreDav.Properties.ADD_MEMBER);

		int retryCount = 3;
		// For one specific host only the base properties above are requested; elsewhere the
		// sharing, push, subscription, principal and server-specific ones are added too, and the
		// DavPush ones only when davPushEnabled is set.
		if (!"msync.daum.net".equals(baseUri.getHost())) {
			request.add(SharingProperties.ALLOWED_SHARING_MODES);
			request.add(BasicDav.Properties.SUPPORTED_REPORT_SET);
			request.add(ApplePush.Properties.PUSH_TOPIC);
			request.add(WebCalProperties.SUBSCRIPTION_SOURCE);
			request.add(PrincipalDefinitions.Properties.PRINCIPAL_URL);
			request.add(WebCalProperties.SUBSCRIPTION_REFRESH_RATE);

			if (davPushEnabled) {
				request.add(DavPush.Properties.TRANSPORTS, DavPush.Properties.TOPIC, DavPush.Properties.SUBSCRIBE_URL, DavPush.Properties.SUPPORTED_TRIGGERS);
			}

			// server specific properties
			request.add(ServerSpecific.Properties.CALENDAR_COLOR);
			request.add(ServerSpecific.Properties.CALENDAR_ORDER);
			request.add(ServerSpecific.Properties.CALENDAR_TIMEZONE);
		}
		else {
			Logger.info("org.dmfs.dav.CalDav", "daum.net workaround triggered");
		}

		RequestExecutor exe = new RequestExecutor(httpContext);

		while (true) {
			try {
				final MultiStatusResponse multiStatus = exe.execute(baseUri, new BufferedEntity(request, 65536), ResponseHandlers.multiStatus());

				if (!multiStatus.hasResponses()) {
					throw new ClientProtocolException("no reponses in server response");
				}

				// The properties are taken from the response before it is closed.
				ResourceProperties properties = multiStatus.getProperties(null);
				multiStatus.close();
				return new CalDavCalendarResource(properties, lastResponse);
			} catch (ResponseParseException e) {
				throw new ClientProtocolException("error during PROPFIND", e);
			} catch (ProtocolViolationException e) {
				throw new ClientProtocolException("error during PROPFIND", e);
			} catch (NotFoundException e) {
				throw new DavException("calendar at " + baseUri + " not found");
			} catch (UnauthorizedException e) {
				throw new AuthorizationException("authorization failed", e);
			} catch (ServerErrorException retryEx) {
				if (retryCount == 0) {
					throw new HttpStatusException(retryEx.getStatus(), "unexpected error", retryEx.getMessage());
				}
				--retryCount;
			}
		}
	}

	public OptionsRequest getLastResponse() {
		return lastResponse;
	}

	public Set<String> getIgnoredIds() {
		return ignoredIds;
	}

	public boolean hasDummyEtag() {
		return dummyEtag;
	}

	public boolean isUsingSyncToken() {
		return usingSyncToken;
	}

	public boolean isCalendarQueryAllowed() {
		return calendarQueryAllowed;
	}

}
