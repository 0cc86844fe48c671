/*
 * Default property type: it holds the response element, if any, and reads its text.
 */
package caldav.sync.properties;

import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.d.n;

import org.w3c.dom.Element;

/**
 * A property read as its text (an href-valued property gives the href).
 */
public class TextProperty extends n implements DavProperty {

	private final c_2 name;
	private final Element element;

	TextProperty(c_2 name, Element element) {
		this.name = name;
		this.element = element;
	}

	@Override
	public void request(XmlElement prop) {
		DavProperty.request(prop, name);
	}

	@Override
	public String d() {
		// Null, not empty, when there is no element.
		return element == null ? null : XmlElement.text(element);
	}

	@Override
	public boolean e() {
		// True both when no element came back and when its text is empty; callers test this before
		// using the text.
		return element == null || d().isEmpty();
	}
}
