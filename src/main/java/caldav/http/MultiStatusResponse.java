/*
 * Parses a multistatus body once, checks its root, and keeps its DAV:response elements for lookup
 * by href. Static helpers read a response's href, its overall status and its successful
 * properties. Hrefs are resolved against the request URI, so relative and absolute forms compare
 * equal.
 */
package caldav.http;

import caldav.sync.webdav.ResourceProperties;
import caldav.xml.XmlElement;
import caldav.xml.XmlException;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A parsed DAV:multistatus, and the helpers that read its DAV:response elements.
 */
public class MultiStatusResponse {

	private static final String DAV = "DAV:";

	private final URI base;
	private final Element root;
	private final List<Element> responses;

	/**
	 * @param base
	 *            the request URI, against which the hrefs are resolved
	 */
	public MultiStatusResponse(URI base, InputStream in) {
		this.base = base;
		root = XmlElement.parse(in).getDocumentElement();
		// Any other root, even a well-formed one, fails with an XmlException that has no cause.
		if (!DAV.equals(XmlElement.namespace(root)) || !"multistatus".equals(root.getLocalName())) {
			throw new XmlException("expected a DAV:multistatus, got " + root.getLocalName(), null);
		}
		// Copied into a mutable list so that release can clear it.
		responses = new ArrayList<>(XmlElement.children(root, DAV, "response"));
	}

	public boolean hasResponses() {
		return !responses.isEmpty();
	}

	public List<Element> getResponses() {
		// Returns the live list, which release also empties for anyone holding it.
		return responses;
	}

	/**
	 * The DAV:sync-token of a sync-collection report, null if there is none.
	 */
	public String getSyncToken() {
		List<Element> token = XmlElement.children(root, DAV, "sync-token");
		return token.isEmpty() ? null : XmlElement.text(token.get(0));
	}

	/**
	 * The properties of the response with the given href, or of the first response if href is null.
	 */
	public ResourceProperties getProperties(String href) {
		for (Element response : responses) {
			// Both sides are resolved, so with base /cal/ the href a.ics matches a response href
			// of /cal/a.ics; the first match wins.
			if (href == null || href(base, response).equals(base.resolve(href))) {
				return new ResourceProperties(base, response);
			}
		}
		// Also null after release, or when no response matches.
		return null;
	}

	/**
	 * Drops the parsed responses.
	 */
	public void release() {
		responses.clear();
	}

	public void close() {
		release();
	}

	public static URI href(URI base, Element response) {
		List<Element> href = XmlElement.children(response, DAV, "href");
		// A response without an href fails instead of resolving to the base.
		if (href.isEmpty()) {
			throw new XmlException("response without href", null);
		}
		return base.resolve(XmlElement.text(href.get(0)));
	}

	/**
	 * The status of a response as a whole: -1 when it has none or a successful one.
	 */
	public static int status(Element response) {
		List<Element> status = XmlElement.children(response, DAV, "status");
		if (status.isEmpty()) {
			return -1;
		}
		int code = statusCode(status.get(0));
		// Any 2xx counts as success and maps to -1, like a missing status; HTTP/1.1 404 Not Found
		// gives 404.
		return code >= 200 && code < 300 ? -1 : code;
	}

	/**
	 * The property elements of the successful propstats of a response.
	 */
	public static List<Element> properties(Element response) {
		List<Element> result = new ArrayList<>();
		for (Element propstat : XmlElement.children(response, DAV, "propstat")) {
			List<Element> status = XmlElement.children(propstat, DAV, "status");
			// A propstat without a status is taken as 200 and kept.
			int code = status.isEmpty() ? 200 : statusCode(status.get(0));
			if (code >= 200 && code < 300) {
				for (Element prop : XmlElement.children(propstat, DAV, "prop")) {
					result.addAll(XmlElement.children(prop, null, null));
				}
			}
		}
		return result;
	}

	private static int statusCode(Element status) {
		// "HTTP/1.1 404 Not Found"
		String[] parts = XmlElement.text(status).split(" ");
		// A missing second token or a non-numeric one raises a RuntimeException, which is rethrown
		// as XmlException.
		try {
			return Integer.parseInt(parts[1]);
		} catch (RuntimeException e) {
			throw new XmlException("invalid status " + XmlElement.text(status), e);
		}
	}
}
