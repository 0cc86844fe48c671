/*
 * Runs the HTTP traffic of one WebDAV server over one Apache HttpClient and one shared context.
 * http() builds the client lazily from the TLS settings in force at that moment, and every setter
 * that touches TLS calls close() so the next request builds a new client. All requests pass
 * through send, which executes them with httpContext, so credentials and the negotiated auth
 * scheme carry from one request to the next, and then hands the response to the request's own
 * handler. An interceptor refuses writing methods until enableWriting is called. The listing
 * fields are filled by handlers and subclasses and read through the getters.
 */
package caldav.sync;

import android.text.TextUtils;

import app.core.logging.Logger;
import caldav.sync.exceptions.AuthorizationException;
import caldav.sync.exceptions.HttpStatusException;
import caldav.sync.exceptions.ResponseException;
import caldav.sync.properties.DavProperties;
import caldav.sync.properties.HrefProperty;
import caldav.sync.properties.TextProperty;
import caldav.sync.requests.DavRequest;
import caldav.sync.requests.HttpRequest;
import caldav.sync.requests.MultigetRequest;
import caldav.sync.requests.PropfindRequest;
import caldav.sync.requests.Response;
import common.lib.davclient.auth.AuthState;
import common.lib.http.headers.HeaderProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.config.AuthConfig;
import org.dmfs.android.davpush.subscription.PushSubscriber;
import org.dmfs.android.syncutils.SyncListener;

/**
 * The HTTP side of a WebDAV client: one base URI, one HTTP client and one context (credentials and negotiated
 * authentication) for all its requests, TLS trust, timeouts, user agent, the writing switch and push identity.
 */
public class DavClient {

	private static final String TAG = "org.dmfs.dav.DavClient";

	/**
	 * The methods that change nothing on the server; all others need {@link #enableWriting()}. Their redirects are
	 * followed with the same method and body (well-known URIs answer PROPFIND with a redirect).
	 */
	private static final String[] SAFE_METHODS = { "GET", "HEAD", "OPTIONS", "PROPFIND", "REPORT" };

	/**
	 * Relative paths of all requests are resolved against this; host is derived from it.
	 */
	protected final URI baseUri;

	/**
	 * The context of every request: credentials, auth cache and the negotiated auth state.
	 */
	protected final HttpClientContext httpContext = HttpClientContext.create();

	/**
	 * Set once the server answered a WebDAV request with a plain 2xx instead of 207 Multi-Status. Later requests then
	 * accept such answers.
	 */
	protected boolean legacyMode;

	/**
	 * The sync-token of the last successful sync-collection.
	 */
	protected String syncToken;

	/**
	 * Set when a listing reported errors for single members.
	 */
	boolean errors;

	/**
	 * The last listing of the collection: its members by kind, their ETags, and whether the server truncated it.
	 */
	protected Set<String> changedUrls = new HashSet<>();
	protected Set<String> removedUrls = new HashSet<>();
	protected Set<String> newUrls = new HashSet<>();
	protected Map<String, String> etagsByUrl = new HashMap<>();
	boolean moreResults = false;

	SyncListener syncListener;

	/**
	 * Only the flag is kept here; subclasses read it when they choose which properties to request.
	 */
	protected boolean davPushEnabled = false;

	/**
	 * This single provider is installed in httpContext by the constructor. The setters fill it for
	 * the host's AuthScope, so whichever scheme the server picks finds the credentials there.
	 */
	private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
	/**
	 * Scheme, host and port of the base URI, used as the key of both the credentials' AuthScope
	 * and the auth cache entries.
	 */
	private final HttpHost host;
	/**
	 * This is null before the first request and after close(); it is read and written only under
	 * this object's monitor, in http() and close().
	 */
	private CloseableHttpClient http;
	private Header userAgent;
	private HostnameVerifier hostnameVerifier;
	private KeyStore trustStore;
	private boolean paranoidTls;
	/**
	 * The pinned certificate, compared only with the leaf of the server's chain.
	 */
	private X509Certificate certificate;
	/**
	 * Once set, this is never cleared.
	 */
	private boolean writingEnabled;
	private PushSubscriber pushSubscriber;

	public DavClient(String baseUrl) {
		// URI.create throws IllegalArgumentException for a malformed URL, so a bad base URL fails
		// here rather than at the first request.
		baseUri = URI.create(baseUrl);
		host = URIUtils.extractHost(baseUri);
		httpContext.setCredentialsProvider(credentials);
		httpContext.setAuthCache(new BasicAuthCache());
		// 60000 ms, that is 60 seconds, for the socket, connect and pool-wait timeouts alike.
		setSocketTimeout(60000);
	}

	/**
	 * Gives this client's HTTP client (created when first needed, with the current TLS settings).
	 */
	public class HttpClientFactory implements Supplier<CloseableHttpClient> {

		@Override
		public CloseableHttpClient get() {
			// Calling http() each time, instead of keeping the client, makes the supplier yield
			// the rebuilt client after a settings change closed the old one.
			return http();
		}
	}

	/**
	 * Being synchronized, two threads can't build two clients. The registry sends http through
	 * plain sockets and https through tls(), so TLS settings are read only here, at build time.
	 */
	private synchronized CloseableHttpClient http() {
		if (http == null) {
			http = HttpClientBuilder.create()
					.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", tls()).build()))
					.addInterceptorFirst(this::prepare)
					.setRedirectStrategy(new DefaultRedirectStrategy(SAFE_METHODS) {
						@Override
						public HttpUriRequest getRedirect(org.apache.http.HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
							// The original request is copied with its method, headers and body,
							// and only the URI is swapped, so a redirected PROPFIND stays a
							// PROPFIND with its body instead of turning into a GET.
							return RequestBuilder.copy(request).setUri(getLocationURI(request, response, context)).build();
						}
					}).build();
		}
		return http;
	}

	/**
	 * Called for every request before it is sent: refuses writing methods unless writing is enabled, and adds the
	 * user agent and the push subscriber.
	 */
	private void prepare(org.apache.http.HttpRequest request, HttpContext context) throws ProtocolException {
		String method = request.getRequestLine().getMethod();
		// Any method outside SAFE_METHODS counts as writing, e.g. PUT, DELETE, PROPPATCH, and also
		// unknown methods.
		if (!Arrays.asList(SAFE_METHODS).contains(method)) {
			if (!writingEnabled) {
				// HttpClient turns this exception from an interceptor into a
				// ClientProtocolException; send logs that and returns false, so a refused write
				// looks like a failed request.
				throw new ProtocolException(method + " refused: writing is not enabled");
			}
			if (pushSubscriber != null) {
				// don't push this change back to the device that made it
				request.setHeader("Push-Dont-Notify", pushSubscriber.getToken());
			}
		}
		if (userAgent != null) {
			// setHeader replaces any User-Agent the request already carried.
			request.setHeader(userAgent);
		}
	}

	/**
	 * Trusts the trust store's certificates, plus the system's unless TLS is paranoid, plus the pinned certificate.
	 * Paranoid TLS also allows only TLS 1.2 and 1.3 with forward-secret AEAD cipher suites. (The socket factory is
	 * our own: HttpClient's SSLConnectionSocketFactory clashes with the legacy org.apache.http classes of Android.)
	 */
	private LayeredConnectionSocketFactory tls() {
		try {
			// Managers are asked in order, trust store first and then the system's, and the first
			// that accepts the chain wins.
			List<X509TrustManager> managers = new ArrayList<>();
			// This one-element array is captured by both the trust manager and the socket factory,
			// so the leaf the trust check refused can reach the handshake error handling.
			X509Certificate[] rejected = new X509Certificate[1];
			if (trustStore != null) {
				managers.add(trustManager(trustStore));
			}
			// Without a trust store only the system's managers are used. With a trust store and no
			// paranoid TLS, the store comes first, then the system's. With both, only the store is
			// used. So the list is never empty.
			if (trustStore == null || !paranoidTls) {
				managers.add(trustManager(null));
			}
			X509TrustManager trust = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// A client socket never makes this check, so it always refuses.
					throw new CertificateException("client certificates are not checked here");
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// A pinned leaf equal to chain[0] is accepted without any chain or issuer
					// check; it still has to pass the hostname check after the handshake.
					if (certificate != null && chain.length > 0 && certificate.equals(chain[0])) {
						return;
					}
					// This keeps the last manager's exception; because the list is never empty, it
					// is set before the throw below.
					CertificateException failure = null;
					for (X509TrustManager manager : managers) {
						try {
							manager.checkServerTrusted(chain, authType);
							return;
						} catch (CertificateException e) {
							failure = e;
						}
					}
					// The leaf is recorded before throwing so createLayeredSocket can attach it to
					// CertificateAwareException.
					rejected[0] = chain.length > 0 ? chain[0] : null;
					throw failure;
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// The union of the issuers of all managers in use.
					List<X509Certificate> issuers = new ArrayList<>();
					for (X509TrustManager manager : managers) {
						issuers.addAll(Arrays.asList(manager.getAcceptedIssuers()));
					}
					return issuers.toArray(new X509Certificate[0]);
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers send no client certificate, and a null random source makes the
			// default SecureRandom be used.
			context.init(null, new TrustManager[] { trust }, null);
			SSLParameters supported = context.getSupportedSSLParameters();
			// Only protocols the provider supports are kept, so a provider without TLSv1.3 leaves
			// just TLSv1.2. The list is computed once per factory and applied only with paranoid
			// TLS.
			String[] protocols = Arrays.stream(supported.getProtocols()).filter(p -> p.equals("TLSv1.2") || p.equals("TLSv1.3")).toArray(String[]::new);
			// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 matches the second alternative.
			// TLS_RSA_WITH_AES_128_GCM_SHA256 has no ECDHE or DHE part and matches nothing. TLS
			// 1.3 names like TLS_AES_128_GCM_SHA256 match the first alternative.
			String[] suites = Arrays.stream(supported.getCipherSuites())
					.filter(s -> s.matches("TLS_(AES|CHACHA20)_.*|TLS_(ECDHE|DHE)_.*_(GCM_SHA\\d+|CHACHA20_POLY1305_SHA256)")).toArray(String[]::new);
			SSLSocketFactory sockets = context.getSocketFactory();
			HostnameVerifier verifier = hostnameVerifier != null ? hostnameVerifier : new DefaultHostnameVerifier();
			return new LayeredConnectionSocketFactory() {
				@Override
				public Socket createSocket(HttpContext context) {
					// This is an unconnected plain socket; connectSocket connects it and then
					// layers TLS over it.
					return new Socket();
				}

				@Override
				public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context)
						throws IOException {
					if (local != null) {
						socket.bind(local);
					}
					socket.connect(remote, timeout);
					// The connect timeout also bounds reads until the handshake finishes, so a
					// server that accepts but never answers can't stall it; a timeout of 0 means
					// no limit.
					socket.setSoTimeout(timeout);
					// The host name, not the resolved address, is passed on, so the verifier below
					// checks the name of the configured server.
					return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
				}

				@Override
				public Socket createLayeredSocket(Socket plain, String target, int port, HttpContext context) throws IOException {
					// The true flag makes closing the TLS socket also close the plain one.
					SSLSocket socket = (SSLSocket) sockets.createSocket(plain, target, port, true);
					// Without paranoid TLS the socket keeps the provider's default protocols and
					// suites.
					if (paranoidTls) {
						socket.setEnabledProtocols(protocols);
						socket.setEnabledCipherSuites(suites);
					}
					try {
						// The handshake is forced here so that a trust failure surfaces now,
						// inside connect, and not at the first write.
						socket.startHandshake();
					} catch (SSLHandshakeException e) {
						// rejected[0] is set only when the trust manager above refused the chain;
						// other handshake failures, such as no shared cipher suite, are rethrown
						// unchanged.
						if (rejected[0] != null) {
							// the user may choose to accept the certificate
							CertificateAwareException untrusted = new CertificateAwareException("untrusted certificate from " + target, rejected[0]);
							untrusted.initCause(e);
							// It is cleared so that a later, unrelated failure on this factory is
							// not blamed on this certificate.
							rejected[0] = null;
							throw untrusted;
						}
						throw e;
					}
					// The hostname is checked after trust, so a trusted or pinned certificate
					// issued for another name is still refused.
					if (!verifier.verify(target, socket.getSession())) {
						socket.close();
						throw new SSLPeerUnverifiedException("the certificate does not name " + target);
					}
					return socket;
				}
			};
		} catch (GeneralSecurityException e) {
			// A setup failure surfaces from http(), that is at the first request after a settings
			// change.
			throw new IllegalStateException("can't set up TLS", e);
		}
	}

	private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default CA certificates.
		factory.init(keyStore);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new GeneralSecurityException("no X509TrustManager");
	}

	/**
	 * Sends the request and hands it the response. Transport failures are thrown as IOException (undeclared), a
	 * refusal of the credentials as AuthorizationException.
	 * 
	 * @return whether the request succeeded.
	 */
	@SneakyThrows(IOException.class)
	public boolean execute(HttpRequest request) {
		return send(request);
	}

	public boolean execute(MultigetRequest request) throws IOException {
		return send(request);
	}

	private boolean send(HttpRequest request) throws IOException {
		HttpUriRequest httpRequest = request.toHttp();
		Response response;
		// The HTTP response is closed as soon as the Response object has been built from it;
		// request.handle runs only after that.
		try (CloseableHttpResponse httpResponse = http().execute(httpRequest, httpContext)) {
			response = new Response(httpResponse);
		} catch (ClientProtocolException e) {
			Logger.warn(TAG, httpRequest.getMethod() + " " + httpRequest.getURI() + " failed", e);
			return false;
		} catch (UncheckedIOException e) {
			// a request body failed to write
			throw e.getCause();
		}
		// By the time a 401 gets here, HttpClient has already answered any challenge it had
		// credentials for, so the credentials were refused or missing. The handler never sees a
		// 401.
		if (response.getStatus() == 401) {
			throw new AuthorizationException("authorization failed for " + httpRequest.getURI(),
					new HttpStatusException(401, httpRequest.getMethod(), response.getMessage()));
		}
		boolean success = request.handle(response);
		// Once any WebDAV request succeeds with a status other than 207, e.g. 200, the flag stays
		// set for the life of this client.
		if (success && request instanceof DavRequest && response.getStatus() != 207) {
			legacyMode = true;
		}
		return success;
	}

	/**
	 * Looks up DAV:current-user-principal at each path in turn, until one gives a principal.
	 * 
	 * @return the principal URLs found (empty if none).
	 */
	public Set<String> discoverPrincipals(Iterable<String> paths) {
		// A LinkedHashSet keeps the order in which principals were found and drops duplicates.
		Set<String> principals = new LinkedHashSet<>();
		for (String path : paths) {
			PropfindRequest request = new PropfindRequest(baseUri.resolve(path));
			request.addProperty(new HrefProperty("current-user-principal", DavProperties.DAV));
			request.setResponseHandler(response -> {
				TextProperty principal = (TextProperty) response.a("current-user-principal", DavProperties.DAV);
				if (principal != null && !principal.e()) {
					// A relative principal href is resolved against the URI of the resource that
					// answered.
					principals.add(response.getUri().resolve(principal.d()).toString());
				}
				return true;
			});
			try {
				// Discovery stops at the first path that succeeds and yields at least one
				// principal; a successful answer without a principal moves on to the next path.
				if (execute(request) && !principals.isEmpty()) {
					Logger.debug(TAG, "found principals " + principals + " at " + path);
					break;
				}
			} catch (ResponseException e) {
				// Only a ResponseException skips to the next path; other exceptions end discovery.
				Logger.debug(TAG, "no WebDAV answer at " + path + ": " + e.getMessage());
			}
		}
		return principals;
	}

	/**
	 * Sets the socket, connect and connection-pool timeouts in milliseconds.
	 */
	public void setSocketTimeout(int timeout) {
		// These go into the context, not into the client, so they apply from the next request
		// without rebuilding. In HttpClient, 0 means no limit and a negative value means the
		// system default.
		httpContext.setRequestConfig(RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).build());
	}

	/**
	 * Sets the User-Agent: the given one, or the one the provider builds on it.
	 */
	public void setUserAgent(String userAgent, HeaderProvider provider) {
		// A provider always wins. Without one, a null or empty string removes the User-Agent
		// header.
		this.userAgent = provider != null ? provider.getHeader(userAgent) : TextUtils.isEmpty(userAgent) ? null : new BasicHeader("User-Agent", userAgent);
	}

	public void setHostnameVerifier(HostnameVerifier verifier) {
		hostnameVerifier = verifier;
		// Closing drops the client, so the next request builds one with the new verifier;
		// setKeyStore, setParanoidTls and setCertificate do the same for their settings.
		close();
	}

	/**
	 * The trust store whose certificates are trusted besides (or, with paranoid TLS, instead of) the system's.
	 */
	public void setKeyStore(KeyStore trustStore) {
		this.trustStore = trustStore;
		close();
	}

	public void setParanoidTls(boolean paranoid) {
		paranoidTls = paranoid;
		close();
	}

	/**
	 * A server certificate trusted as it is (pinned), whoever issued it.
	 */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		close();
	}

	/**
	 * Authenticates with the account's configuration, for whichever scheme the server asks for.
	 */
	public void setAuthentication(AuthConfig config) {
		// Only the credentials are set; the auth cache is left as it is.
		credentials.setCredentials(new AuthScope(host), config.getCredentials());
	}

	public void setCredentials(Credentials credentials, boolean preemptive) {
		this.credentials.setCredentials(new AuthScope(host), credentials);
		setPreemptiveAuth(preemptive);
	}

	/**
	 * With preemptive authentication the first request already carries the credentials (Basic, unless a negotiated
	 * scheme is known).
	 */
	public void setPreemptiveAuth(boolean preemptive) {
		if (!preemptive) {
			// Removing the cached scheme sends the next request without credentials until the
			// server challenges; it also forgets any scheme negotiated before.
			httpContext.getAuthCache().remove(host);
		}
		else if (httpContext.getAuthCache().get(host) == null) {
			httpContext.getAuthCache().put(host, new BasicScheme());
		}
	}

	/**
	 * Shares the authentication cache of the account (CardDavAccounts.forAccount) with its other clients.
	 */
	public void setAccountConfig(AuthCache cache) {
		// This replaces the cache made in the constructor. setPreemptiveAuth and setAuthState work
		// on whichever cache is current, so call this before them.
		httpContext.setAuthCache(cache);
	}

	/**
	 * The name of the authentication scheme the server accepted ("basic", "digest" ...), null if none yet.
	 */
	public String getAuthScheme() {
		AuthState state = getAuthState();
		// This is null until the context holds a target auth scheme, i.e. before any authenticated
		// exchange.
		return state == null ? null : state.scheme.getSchemeName();
	}

	public AuthState getAuthState() {
		org.apache.http.auth.AuthState state = httpContext.getTargetAuthState();
		AuthScheme scheme = state == null ? null : state.getAuthScheme();
		// Only a state with a chosen scheme is turned into an AuthState; the credentials are taken
		// as the context holds them.
		return scheme == null ? null : new AuthState(scheme, state.getCredentials());
	}

	/**
	 * Takes over the authentication another client negotiated with the same server, for the first request already.
	 */
	public void setAuthState(AuthState state) {
		// A null state changes nothing.
		if (state != null) {
			credentials.setCredentials(new AuthScope(host), state.credentials);
			// With the scheme in the cache, the first request sends the credentials at once with
			// that scheme.
			httpContext.getAuthCache().put(host, state.scheme);
		}
	}

	/**
	 * Allows the methods that change the server (PUT, POST, DELETE, PROPPATCH ...); until then they are refused.
	 */
	public void enableWriting() {
		// No method turns writing off again for this client.
		writingEnabled = true;
	}

	/**
	 * This device's push subscription; changes it makes are marked so the server does not push them back to it.
	 */
	public void setPushSubscriber(PushSubscriber subscriber) {
		pushSubscriber = subscriber;
	}

	/**
	 * Requests the WebDAV-Push properties of collections.
	 */
	public void setDavPushEnabled(boolean enabled) {
		davPushEnabled = enabled;
	}

	public Iterator<String> getNewUrls() {
		// These iterate the live sets, which the next listing clears and refills, so read them
		// before starting another listing.
		return newUrls.iterator();
	}

	public Iterator<String> getChangedUrls() {
		return changedUrls.iterator();
	}

	public Iterator<String> getRemovedUrls() {
		return removedUrls.iterator();
	}

	public String getEtag(String resourceRef) {
		// Null if the URL is unknown, and also when the server gave no ETag for it.
		return etagsByUrl.get(resourceRef);
	}

	public boolean isMoreResults() {
		return moreResults;
	}

	public boolean hadErrors() {
		return errors;
	}

	public String getNewSyncToken() {
		return syncToken;
	}

	/**
	 * Releases the HTTP client; a later request creates a new one, with the TLS settings of then.
	 */
	public synchronized void close() {
		if (http != null) {
			try {
				// A failing close is only logged, and the field is nulled either way, so http()
				// always builds afresh afterwards.
				http.close();
			} catch (IOException e) {
				Logger.debug(TAG, "closing the HTTP client failed", e);
			}
			http = null;
		}
	}
}
