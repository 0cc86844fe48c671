/*
 * Builds request XML as a tree of elements, each with a namespace, ordered attributes, optional
 * text and children, and toString writes the tree after an XML declaration. addChild, setAttribute
 * and setText return the element itself, so calls can be chained. The static helpers work on the
 * other side: they take DOM documents parsed with namespaces, find children by namespace and local
 * name, and read trimmed text.
 */
package caldav.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML element to be written (request bodies), plus the helpers that read parsed DOM elements.
 */
public class XmlElement {

	private final String namespace;
	private final String name;
	/**
	 * LinkedHashMap keeps attributes in the order they were set; setting a name again replaces its
	 * value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<XmlElement> children = new ArrayList<>();
	private String text;

	public XmlElement(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public XmlElement addChild(XmlElement child) {
		if (child == this) {
			// Refused because writing such an element would recurse without end.
			throw new XmlException("an element can't contain itself", null);
		}
		children.add(child);
		return this;
	}

	public XmlElement setAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}

	public XmlElement setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * Writes the element; a namespace declaration is written wherever the namespace differs from the parent's.
	 */
	private void write(StringBuilder out, String parentNamespace) {
		out.append('<').append(name);
		// The root is written with parent null, so it always declares its namespace; a child in
		// its parent's namespace declares none. For example, DAV:propfind containing DAV:prop
		// containing DAV:getetag declares xmlns once, at the root.
		if (!namespace.equals(parentNamespace)) {
			out.append(" xmlns=\"").append(escape(namespace)).append('"');
		}
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		// An element with neither text nor children is written self-closing, for example <prop/>.
		if (children.isEmpty() && text == null) {
			out.append("/>");
			return;
		}
		out.append('>');
		// When an element has both, the text is written before the children.
		if (text != null) {
			out.append(escape(text));
		}
		for (XmlElement child : children) {
			child.write(out, namespace);
		}
		out.append("</").append(name).append('>');
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		write(out, null);
		return out.toString();
	}

	private static String escape(String value) {
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Document parse(InputStream in) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getLocalName and getNamespaceURI, which the
			// helpers below use to match elements.
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			// Any parser or I/O failure is rethrown as XmlException, with the original exception
			// as its cause.
			throw new XmlException("invalid XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The namespace of a parsed element, "" for none.
	 */
	public static String namespace(Element element) {
		return element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
	}

	/**
	 * The child elements of a parsed element; namespace and name null match any.
	 */
	public static List<Element> children(Element parent, String namespace, String name) {
		List<Element> result = new ArrayList<>();
		// Walks only the direct children and skips non-element nodes such as text; deeper
		// descendants are never matched.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(node.getLocalName()))
					&& (namespace == null || namespace.equals(namespace((Element) node)))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	public static String text(Element element) {
		// getTextContent joins the text of all descendants, and the result is trimmed of
		// surrounding whitespace.
		return element.getTextContent().trim();
	}

	/**
	 * The texts of the DAV:href children of a parsed element.
	 */
	public static List<String> hrefs(Element element) {
		List<String> result = new ArrayList<>();
		// Only children in the "DAV:" namespace with local name href count, and each text is
		// trimmed.
		for (Element href : children(element, "DAV:", "href")) {
			result.add(text(href));
		}
		return result;
	}
}
