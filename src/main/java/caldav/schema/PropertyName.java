/*
 * Couples a namespaced property name with a parser for its DOM element, and can turn a value back
 * into an XML element. The static methods have the Function<Element, T> shape the constructor
 * takes, so they can be passed as method references for text, integer, href and child-name values.
 */
package caldav.schema;

import caldav.xml.XmlElement;
import g.a.B.c_2;
import g.a.d.i.q;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * A typed property key that can also be written, with a value, into a PROPPATCH.
 */
public class PropertyName<T> extends q<T> {

	public PropertyName(String namespace, String name, Function<Element, T> parser) {
		super(c_2.a(namespace, name), parser);
	}

	/**
	 * The property element holding the value as text.
	 */
	public XmlElement toXml(Object value) {
		// A null value gives an element with null text rather than the text "null".
		return new XmlElement(a().b, a().c).setText(value == null ? null : value.toString());
	}

	public static String text(Element property) {
		return XmlElement.text(property);
	}

	public static Integer integer(Element property) {
		try {
			// Text that is not a decimal integer, such as "12a", gives null instead of an
			// exception.
			return Integer.valueOf(XmlElement.text(property));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The first DAV:href of the property, as given (possibly relative).
	 */
	public static URI href(Element property) {
		List<String> hrefs = XmlElement.hrefs(property);
		// Only the first href counts, and no href gives null. URI.create throws
		// IllegalArgumentException for text that is not a valid URI.
		return hrefs.isEmpty() ? null : URI.create(hrefs.get(0));
	}

	/**
	 * The names of the property's child elements, e.g. the types of a DAV:resourcetype.
	 */
	public static Set<c_2> names(Element property) {
		// A LinkedHashSet keeps the children's document order and drops repeated names.
		Set<c_2> names = new LinkedHashSet<>();
		for (Element child : XmlElement.children(property, null, null)) {
			names.add(c_2.a(XmlElement.namespace(child), child.getLocalName()));
		}
		return names;
	}
}
