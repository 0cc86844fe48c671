// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package g.a.d.i;

import g.a.B.c_2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A typed property key: the property name and how its value is read from the property element. */
public class q<T>
{
	private final c_2 name;
	private final Function<Element, T> parser;

	public q(c_2 name, Function<Element, T> parser)
	{
		this.name = name;
		this.parser = parser;
	}

	public c_2 a()
	{
		return name;
	}

	/** Reads the value from the property element (the child of DAV:prop with this name). */
	public T a(Element property)
	{
		return parser.apply(property);
	}

	public static q<String> text(String namespace, String name)
	{
		return new q<>(c_2.a(namespace, name), e -> e.getTextContent().trim());
	}

	public static q<URI> href(String namespace, String name)
	{
		return new q<>(c_2.a(namespace, name), e -> {
			List<Element> hrefs = children(e);
			return hrefs.isEmpty() ? null : URI.create(hrefs.get(0).getTextContent().trim());
		});
	}

	/** The element children of an element. */
	public static List<Element> children(Element e)
	{
		List<Element> result = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				result.add((Element) n);
			}
		}
		return result;
	}

	public static c_2 name(Element e)
	{
		return c_2.a(e.getNamespaceURI(), e.getLocalName());
	}
}
