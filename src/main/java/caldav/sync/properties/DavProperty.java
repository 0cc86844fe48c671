/*
 * Lets each property add its own elements to a DAV:prop. The static helper adds one element built
 * from the name's b and c fields, and the single-element properties share it.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;

/**
 * A property that can be requested in a PROPFIND or REPORT.
 */
public interface DavProperty {

	/**
	 * Adds the element(s) naming this property to a DAV:prop element.
	 */
	void request(XmlElement prop);

	static void request(XmlElement prop, c_2 name) {
		prop.addChild(new XmlElement(name.b, name.c));
	}
}
