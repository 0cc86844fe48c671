/*
 * Reads current-user-privilege-set as the local names of the elements inside each DAV:privilege
 * child: privileges holding read and write give [read, write]. The namespaces are dropped, so
 * equal names from different namespaces look the same.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.d.g_2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A set-valued property: DAV:current-user-privilege-set, read as the local names of its privileges.
 */
public class CurrentUserPrivilegeSetProperty extends g_2 implements DavProperty {

	private final c_2 name;
	private final Element element;

	CurrentUserPrivilegeSetProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	public static String name() {
		return "current-user-privilege-set";
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public Iterable<String> d() {
		List<String> privileges = new ArrayList<>();
		if (element != null) {
			for (Element privilege : XmlElement.children(element, DavProperties.DAV, "privilege")) {
				// Every element inside a privilege is added, and duplicates are kept.
				for (Element type : XmlElement.children(privilege, null, null)) {
					privileges.add(type.getLocalName());
				}
			}
		}
		return privileges;
	}
}
