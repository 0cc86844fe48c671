/*
 * Adds CardDAV operations to DavClient. A sync run calls setSyncToken to fill the listing sets,
 * multiget to load a batch of vCards, fetch per URL (served from pendingCards, else by GET),
 * upload, create and delete for local changes, which need enableWriting, and commit to drop
 * leftovers and the HTTP client. findAddressBooks and isReady serve discovery. getAddressbook uses
 * a separate request executor that shares httpContext and the HTTP client through
 * HttpClientFactory. ETags from every path end up in etagsByUrl, keyed by the URL form the caller
 * used or by the raw path.
 */
package caldav.sync;

import android.text.TextUtils;

import caldav.execution.RequestExecutor;
import caldav.http.HttpClientHolder;
import caldav.http.MultiStatusResponse;
import caldav.http.entities.PropFindEntity;
import caldav.sync.acl.Acl;
import caldav.sync.basic.BasicDav;
import caldav.sync.core.CoreDav;
import caldav.sync.exceptions.AuthorizationException;
import caldav.sync.exceptions.DavException;
import caldav.sync.exceptions.HttpStatusException;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.DavResource;
import caldav.sync.properties.ResourceTypeProperty;
import caldav.sync.properties.TextProperty;
import caldav.sync.requests.BaseRequest;
import caldav.sync.requests.DavRequest;
import caldav.sync.requests.DeleteRequest;
import caldav.sync.requests.GetRequest;
import caldav.sync.requests.HttpRequest;
import caldav.sync.requests.MultigetRequest;
import caldav.sync.requests.OptionsRequest;
import caldav.sync.requests.PropfindRequest;
import caldav.sync.requests.PutRequest;
import caldav.sync.requests.SyncCollectionRequest;
import caldav.sync.webdav.Depth;
import caldav.transport.ResponseHandlers;
import caldav.transport.body.BufferedEntity;
import caldav.transport.errors.NotFoundException;
import caldav.transport.errors.UnauthorizedException;
import g.a.d.d.b_2;
import g.a.d.d.k;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.dmfs.android.davpush.properties.DavPush;
import org.dmfs.dav.resources.CardDavAddressbookResource;

import shared.libs.utils.CertificateParser;

/**
 * A CardDAV client for one address book (or, for discovery, one server): its listing, vCards (as text) with their ETags,
 * uploads and deletions; and downloads of any URL (contact photos) with the same TLS settings.
 */
public class DavConnection extends DavClient {

	private static final String CARDDAV = DavProperties.CARDDAV;

	/**
	 * The vCards of the last multiget that were not fetched yet, by URL.
	 */
	private final Map<String, String> pendingCards = new HashMap<>();

	/**
	 * Whether the last listing named all members, not only the changes since a sync token.
	 */
	private boolean complete;

	public DavConnection(String url) {
		super(url);
	}

	/**
	 * Finds the address books of the user's principal (found at the given path or the well-known ones) in its
	 * addressbook-home-sets, or in the given path if there are none.
	 * 
	 * @return their URLs and display names
	 */
	public Map<String, String> findAddressBooks(String rawPath) {
		Set<String> homes = new LinkedHashSet<>();
		// rawPath is tried first, then the well-known path, then the root; discoverPrincipals
		// stops at the first one that yields principals.
		for (String principal : discoverPrincipals(Arrays.asList(rawPath, "/.well-known/carddav", "/"))) {
			for (DavResource response : propfind(principal, 0, DavProperties.create("addressbook-home-set", CARDDAV))) {
				b_2 homeSet = (b_2) response.a("addressbook-home-set", CARDDAV);
				// A missing home-set property counts as no homes.
				for (String home : homeSet == null ? new ArrayList<String>() : homeSet.d()) {
					// Home hrefs are resolved against the principal's URI, so relative ones become
					// absolute.
					homes.add(response.getUri().resolve(home).toString());
				}
			}
		}
		// With no home sets, rawPath itself is listed as a home, so a URL that points straight at
		// an address book still finds it among the depth-1 answers.
		if (homes.isEmpty()) {
			homes.add(rawPath);
		}
		Map<String, String> books = new LinkedHashMap<>();
		for (String home : homes) {
			// Depth 1 returns the home itself and its children, and each one is checked for the
			// address-book type.
			for (DavResource response : propfind(home, 1, DavProperties.create("resourcetype"), DavProperties.create("displayname"))) {
				ResourceTypeProperty type = (ResourceTypeProperty) response.a("resourcetype", DavProperties.DAV);
				if (type != null && type.hasType(CARDDAV + ":addressbook")) {
					TextProperty name = (TextProperty) response.a("displayname", DavProperties.DAV);
					String url = response.getUri().toString();
					books.put(url, name == null || name.e() ? url.replaceAll(".*/([^/]+)/?$", "$1") : name.d());
				}
			}
		}
		return books;
	}

	private List<DavResource> propfind(String url, int depth, k... properties) {
		PropfindRequest request = new PropfindRequest(baseUri.resolve(url));
		request.setDepth(depth);
		for (k property : properties) {
			request.addProperty(property);
		}
		List<DavResource> responses = new ArrayList<>();
		request.setResponseHandler(responses::add);
		// A failed request gives an empty list, even if some answers were handled, and never
		// throws for a refused status.
		return execute(request) ? responses : new ArrayList<>();
	}

	/**
	 * Whether the server speaks CardDAV at this URL (OPTIONS gives the DAV class "addressbook").
	 */
	public boolean isReady() {
		OptionsRequest options = new OptionsRequest(baseUri);
		// False both when OPTIONS fails and when the DAV header lacks "addressbook".
		return execute(options) && options.hasDavHeader("addressbook");
	}

	/**
	 * The address book at this URL: name, description, supported reports, privileges, sync token (or ctag) and, with
	 * push enabled, its push properties.
	 */
	public CardDavAddressbookResource getAddressbook() throws IOException, DavException {
		// The HTTP client comes through HttpClientFactory and the executor gets the same
		// httpContext, so TLS settings, credentials and the negotiated scheme are shared with
		// send.
		PropFindEntity request = new PropFindEntity(new HttpClientHolder(new HttpClientFactory()), Depth.zero);
		request.add(BasicDav.Properties.DISPLAY_NAME, g.a.d.e.b_2.a_2.a, BasicDav.Properties.SUPPORTED_REPORT_SET, Acl.Properties.CURRENT_USER_PRIVILEGE_SET,
				CoreDav.Properties.SYNC_TOKEN, ServerSpecific.Properties.GETCTAG);
		if (davPushEnabled) {
			// Push properties are requested only when enabled.
			request.add(DavPush.Properties.TOPIC, DavPush.Properties.SUBSCRIBE_URL, DavPush.Properties.TRANSPORTS);
		}
		RequestExecutor executor = new RequestExecutor(httpContext);
		// Strictness is turned off once an earlier request through send has set legacyMode.
		executor.setStrict(!legacyMode);
		try {
			MultiStatusResponse response = executor.execute(baseUri, new BufferedEntity(request, 65536), ResponseHandlers.multiStatus());
			// A multi-status answer with no response element is treated as an error.
			if (!response.hasResponses()) {
				throw new DavException("no properties of " + baseUri);
			}
			return new CardDavAddressbookResource(response.getProperties(null));
		} catch (NotFoundException e) {
			throw new DavException("address book at " + baseUri + " not found");
		} catch (UnauthorizedException e) {
			throw new AuthorizationException("authorization failed", e);
		}
	}

	/**
	 * Lists nothing, as when the sync token did not change.
	 */
	public void fakeSyncCollection() {
		// Only the listing sets are cleared; etagsByUrl and syncToken keep their values from
		// earlier runs.
		newUrls.clear();
		changedUrls.clear();
		removedUrls.clear();
		moreResults = complete = false;
	}

	public boolean isCompleteListing() {
		return complete;
	}

	/**
	 * Lists the members changed since the given sync token ("" or null for all) by sync-collection; if the server
	 * refuses the token, all; without sync-collection, all by PROPFIND.
	 */
	public void setSyncToken(String token) throws DavException {
		// Clearing first matters for the retry below: the recursive call clears what the refused
		// attempt may have added before it lists everything.
		fakeSyncCollection();
		SyncCollectionRequest request = new SyncCollectionRequest(baseUri);
		request.setDepth(1);
		request.setSyncToken(token);
		request.setResponseHandler(new SyncCollectionHandler(this, null, token));
		if (list(request)) {
			syncToken = request.getSyncToken();
			// Only a full listing the server did not truncate is complete: a token of "" with
			// moreResults false gives true, while a token of "abc" gives false even if all changes
			// came back.
			complete = TextUtils.isEmpty(token) && !moreResults;
		}
		else if (!TextUtils.isEmpty(token)) {
			// A refused token is retried once with ""; the recursion stops there because "" takes
			// the PROPFIND branch when it fails.
			setSyncToken("");
		}
		else {
			PropfindRequest propfind = new PropfindRequest(baseUri);
			propfind.setDepth(1);
			propfind.setResponseHandler(new PropfindHandler(this, baseUri.getPath(), null));
			if (!list(propfind)) {
				// If PROPFIND fails too, the status and message of the failed request are
				// reported.
				throw new HttpStatusException(propfind.getStatusCode(), "propfind", propfind.getResponseMessage());
			}
			complete = true;
		}
	}

	private boolean list(DavRequest request) throws DavException {
		// Every listing asks for ETags and content types, whichever request type carries it.
		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("getcontenttype"));
		if (execute(request)) {
			return true;
		}
		// A 404 means the collection itself is gone; throwing here keeps setSyncToken from falling
		// back to a full listing or PROPFIND of a missing book.
		if (request.getStatusCode() == 404) {
			throw new DavException("address book at " + baseUri + " not found");
		}
		return false;
	}

	/**
	 * Loads the vCards at the given URLs for {@link #fetch(String)}.
	 */
	public void multiget(List<String> urls) {
		MultigetRequest request = new MultigetRequest(baseUri, CARDDAV, "addressbook-multiget");
		request.addProperty(DavProperties.create("getetag"));
		request.addProperty(DavProperties.create("address-data", CARDDAV));
		request.setHrefs(urls);
		request.setResponseHandler(member -> {
			TextProperty card = (TextProperty) member.a("address-data", CARDDAV);
			TextProperty etag = (TextProperty) member.a("getetag", DavProperties.DAV);
			// Only members with this status and non-empty address data are kept; the others are
			// left for fetch to get by GET.
			if (member.getStatus() == -1 && card != null && !card.e()) {
				// Cards are keyed by raw path, so fetch finds one only when called with that same
				// form; another form, such as an absolute URL, misses and falls back to GET.
				pendingCards.put(member.getUri().getRawPath(), card.d());
				etagsByUrl.put(member.getUri().getRawPath(), etag == null ? null : CertificateParser.unquote(etag.d()));
			}
			return true;
		});
		// The cast selects the overload that throws IOException unchecked. The result is ignored,
		// so cards that were not loaded are fetched by GET later.
		execute((HttpRequest) request);
	}

	/**
	 * The vCard at the URL (from the last multiget, else by GET), null if there is none; its ETag is then
	 * {@link #getEtag(String)}.
	 */
	public String fetch(String url) {
		// Removing the card serves it from memory only once; a second fetch of the same URL goes
		// to the server.
		String card = pendingCards.remove(url);
		if (card == null) {
			GetRequest request = new GetRequest(baseUri.resolve(url));
			// A failed GET leaves the card null and the stored ETag unchanged.
			if (execute(request)) {
				etagsByUrl.put(url, request.getEtag());
				// The body is decoded as UTF-8 whatever charset the response names.
				card = new String(body(request), StandardCharsets.UTF_8);
			}
		}
		return card;
	}

	/**
	 * Stores the vCard at the URL if its ETag is still the given one, or if there is none there when the ETag is null.
	 * 
	 * @return the new ETag ("" if the server gave none), null if the server refused
	 */
	public String upload(String url, String etag, String vcard) {
		PutRequest request = new PutRequest(baseUri.resolve(url));
		request.setEntity(new StringEntity(vcard, ContentType.create("text/vcard", StandardCharsets.UTF_8)));
		if (etag == null) {
			request.setIfNoneMatchAny();
		}
		request.setIfMatch(etag);
		if (!execute(request)) {
			return null;
		}
		// A server that returns no ETag gives "" rather than null, so callers can tell success
		// from refusal, and getEtag then also returns "".
		etag = request.getEtag() == null ? "" : request.getEtag();
		etagsByUrl.put(url, etag);
		return etag;
	}

	/**
	 * Stores a new vCard in the address book, named after its UID.
	 * 
	 * @return its URL (path), null if it could not be stored; its ETag is then {@link #getEtag(String)}
	 */
	public String create(String vcard, String uid) {
		// A base path of "/dav/books/work" and a UID of "a b@c" give "/dav/books/work/a_b_c.vcf".
		// An existing trailing slash is not doubled, and since \w matches only ASCII here,
		// non-ASCII letters become "_" too.
		String url = baseUri.getRawPath().replaceFirst("/?$", "/") + uid.replaceAll("[^\\w.-]", "_") + ".vcf";
		return upload(url, null, vcard) == null ? null : url;
	}

	/**
	 * Deletes the vCard at the URL, if its ETag is still the given one (any if null).
	 * 
	 * @return whether it is gone
	 */
	public boolean delete(String url, String etag) {
		BaseRequest request = new DeleteRequest(baseUri.resolve(url));
		request.setIfMatch(etag);
		// A 404 counts as gone, so deleting a card that is already deleted succeeds; any other
		// failure gives false.
		return execute(request) || request.getStatusCode() == 404;
	}

	/**
	 * Ends the run: drops the vCards not fetched and releases the HTTP client.
	 */
	public void commit() {
		// The connection stays usable; the next request builds a new HTTP client.
		pendingCards.clear();
		close();
	}

	/**
	 * The content at the URL (on any server, with this connection's TLS settings), null if it can't be had.
	 */
	public byte[] download(String url) {
		try {
			// Absolute URLs on other hosts stay absolute; the credentials, though, are set for the
			// base host's AuthScope.
			GetRequest request = new GetRequest(baseUri.resolve(url));
			return execute(request) ? body(request) : null;
		} catch (Exception e) {
			// Every failure, including an IOException thrown unchecked by execute, gives null.
			return null;
		}
	}

	@SneakyThrows(IOException.class)
	private static byte[] body(GetRequest request) {
		// the content is held in memory, so it is all available
		InputStream content = request.getContent();
		// Missing content gives an empty array rather than null.
		byte[] body = new byte[content == null ? 0 : content.available()];
		if (content != null) {
			content.read(body, 0, body.length);
		}
		return body;
	}
}
