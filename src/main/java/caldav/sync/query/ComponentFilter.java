/*
 * A comp-filter element whose name attribute selects the component, e.g. VEVENT. Further filters
 * can be added to it as children.
 */
package caldav.sync.query;

import caldav.sync.properties.DavProperties;
import caldav.xml.XmlElement;

/**
 * A CALDAV:comp-filter matching components with the given name.
 */
public class ComponentFilter extends XmlElement {

	public ComponentFilter(String component) {
		super(DavProperties.CALDAV, "comp-filter");
		setAttribute("name", component);
	}
}
