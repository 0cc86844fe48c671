/*
 * Builds a DAV:propertyupdate from the set and remove calls made so far, each kind gathered under
 * its own DAV:prop.
 */
package caldav.http.entities;

import caldav.http.HttpClientHolder;
import caldav.schema.PropertyName;
import caldav.xml.XmlElement;

/**
 * A PROPPATCH setting and removing properties.
 */
public class PropPatchEntity extends DavEntity {

	private final XmlElement set = new XmlElement("DAV:", "prop");
	private final XmlElement remove = new XmlElement("DAV:", "prop");
	/**
	 * These record whether any property was set or removed, so toXml can leave out an empty block.
	 */
	private boolean setting;
	private boolean removing;

	public PropPatchEntity(HttpClientHolder client) {
		super(client, "PROPPATCH");
	}

	public void set(PropertyName<?> property, Object value) {
		set.addChild(property.toXml(value));
		setting = true;
	}

	public void remove(PropertyName<?> property) {
		remove.addChild(property.toXml(null));
		removing = true;
	}

	@Override
	public XmlElement toXml() {
		XmlElement update = new XmlElement("DAV:", "propertyupdate");
		// Set always comes before remove in the output, whatever order the calls were made in;
		// with neither, the update element is empty.
		if (setting) {
			update.addChild(new XmlElement("DAV:", "set").addChild(set));
		}
		if (removing) {
			update.addChild(new XmlElement("DAV:", "remove").addChild(remove));
		}
		return update;
	}
}
