/*
 * Builds a Depth 1 REPORT that names the wanted properties and lists the members to fetch by href.
 * It uses calendar-multiget by default, or any other namespace and report name.
 */
package caldav.sync.requests;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * REPORT calendar-multiget (or another multiget): the given members in one response.
 */
public class MultigetRequest extends DavRequest {

	/**
	 * Starts empty, so a request whose setHrefs is never called asks for no members.
	 */
	private List<String> hrefs = new ArrayList<>();
	private final String namespace;
	private final String report;

	public MultigetRequest(URI uri) {
		this(uri, DavProperties.CALDAV, "calendar-multiget");
	}

	/**
	 * A multiget REPORT of another name, e.g. CARDDAV:addressbook-multiget.
	 */
	public MultigetRequest(URI uri, String namespace, String report) {
		super("REPORT", uri);
		this.namespace = namespace;
		this.report = report;
		setDepth(1);
	}

	public void setHrefs(List<String> hrefs) {
		// The list is stored, not copied, so changes the caller makes before the body is built
		// still appear in it.
		this.hrefs = hrefs;
	}

	@Override
	protected XmlElement body() {
		// The prop element comes first, then one DAV:href per member in list order.
		XmlElement body = new XmlElement(namespace, report).addChild(prop());
		for (String href : hrefs) {
			body.addChild(new XmlElement(DavProperties.DAV, "href").setText(href));
		}
		return body;
	}
}
