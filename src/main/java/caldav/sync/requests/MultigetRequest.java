package caldav.sync.requests;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * REPORT calendar-multiget: the given members in one response.
 */
public class MultigetRequest extends DavRequest {

	private List<String> hrefs = new ArrayList<>();

	public MultigetRequest(URI uri) {
		super("REPORT", uri);
		setDepth(1);
	}

	public void setHrefs(List<String> hrefs) {
		this.hrefs = hrefs;
	}

	@Override
	protected XmlElement body() {
		XmlElement body = new XmlElement(DavProperties.CALDAV, "calendar-multiget").addChild(prop());
		for (String href : hrefs) {
			body.addChild(new XmlElement(DavProperties.DAV, "href").setText(href));
		}
		return body;
	}
}
