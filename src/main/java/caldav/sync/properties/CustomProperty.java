/*
 * Requests sync-token, getctag and add-member together: one instance adds all three elements to
 * the prop, so each of them is asked for.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.d.d.k;

/**
 * The collection properties that have no class of their own: DAV:sync-token, CS:getctag and DAV:add-member.
 */
public class CustomProperty extends k implements DavProperty {

	@Override
	public void request(XmlElement prop) {
		prop.addChild(new XmlElement(DavProperties.DAV, "sync-token"));
		prop.addChild(new XmlElement(DavProperties.CALENDARSERVER, "getctag"));
		prop.addChild(new XmlElement(DavProperties.DAV, "add-member"));
	}
}
