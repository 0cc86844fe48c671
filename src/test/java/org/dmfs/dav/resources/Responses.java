/*
 * Parses a fragment of property XML inside a D:prop root that already declares the D, C, CS, A, CR
 * and P prefixes, so test fragments can use those prefixes without declaring them. typed() and
 * entry() parse once, up front, and return anonymous implementations that search the root's child
 * elements on every lookup. The first matching child wins, and no match gives null. entry() hands
 * a match to property(), which picks the wrapper by local name alone, so a name in any namespace
 * gets the same wrapper.
 */
package org.dmfs.dav.resources;

import g.a.d.d.k;
import g.a.d.d.m;
import g.a.d.i.p;
import g.a.d.i.q;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;


/**
 * Test data: one multistatus response entry, given as the XML of its properties, in both forms the resources are built from.
 */
final class Responses
{
	static Element props(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getLocalName() and getNamespaceURI() to be filled in; a parser that is not
		// namespace aware leaves the local name null, and the equals calls in entry() and
		// property() would then fail.
		factory.setNamespaceAware(true);
		// The fragment must be well formed once wrapped, and any prefix other than the six
		// declared here makes the parse throw.
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(("<D:prop xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" "
			+ "xmlns:CS=\"http://calendarserver.org/ns/\" xmlns:A=\"http://apple.com/ns/ical/\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\" "
			+ "xmlns:P=\"https://bitfire.at/webdav-push\">" + xml + "</D:prop>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}


	static p typed(String href, int status, String xml) throws Exception
	{
		// Parsing here, not at lookup time, makes a malformed fragment fail the call to typed()
		// itself.
		Element props = props(xml);
		return new p()
		{
			@Override
			public int c()
			{
				return status;
			}


			@Override
			public URI b()
			{
				return URI.create(href);
			}


			@Override
			public <T> T a(q<T> property)
			{
				for (Element e : q.children(props))
				{
					if (q.name(e).equals(property.a()))
					{
						return property.a(e);
					}
				}
				return null;
			}
		};
	}


	static m entry(String href, String xml) throws Exception
	{
		Element props = props(xml);
		return new m()
		{
			@Override
			public URI c()
			{
				return URI.create(href);
			}


			@Override
			public k a(String localName)
			{
				// A null namespace accepts any namespace, so a("displayname") finds D:displayname
				// as well as a displayname in any other namespace.
				return a(localName, null);
			}


			@Override
			public k a(String localName, String namespace)
			{
				for (Element e : q.children(props))
				{
					if (e.getLocalName().equals(localName) && (namespace == null || namespace.equals(e.getNamespaceURI())))
					{
						return property(e);
					}
				}
				return null;
			}
		};
	}


	private static List<String> values(Element e, boolean attribute)
	{
		List<String> result = new ArrayList<>();
		for (Element child : q.children(e))
		{
			// In attribute mode, each child's name attribute is read, so <C:comp name="VEVENT"/>
			// gives "VEVENT". Otherwise each child's trimmed text is read, so <D:href> /cal/
			// </D:href> gives "/cal/".
			result.add(attribute ? child.getAttribute("name") : child.getTextContent().trim());
		}
		return result;
	}


	private static k property(Element e)
	{
		// Only the local name is compared here; the namespace has already been checked, if at all,
		// in entry().
		switch (e.getLocalName())
		{
			case "supported-calendar-component-set":
				return new g.a.d.d.o()
				{
					@Override
					public Iterable<String> d()
					{
						return values(e, true);
					}
				};
			case "current-user-privilege-set":
				return new g.a.d.d.g_2()
				{
					@Override
					public Iterable<String> d()
					{
						List<String> result = new ArrayList<>();
						for (Element privilege : q.children(e))
						{
							// Each privilege contributes the local name of its first element
							// child, so <D:privilege><D:read/></D:privilege> gives "read".
							result.add(q.children(privilege).get(0).getLocalName());
						}
						return result;
					}
				};
			case "calendar-home-set":
				return new g.a.d.d.b_2()
				{
					@Override
					public Iterable<String> d()
					{
						return values(e, false);
					}
				};
			case "calendar-proxy-read-for":
				return new g.a.d.d.c_2()
				{
					@Override
					public Iterable<String> d()
					{
						return values(e, false);
					}
				};
			case "calendar-proxy-write-for":
				return new g.a.d.d.d_2()
				{
					@Override
					public Iterable<String> d()
					{
						return values(e, false);
					}
				};
			case "calendar-user-address-set":
				return new g.a.d.d.e_2()
				{
					@Override
					public List<String> d()
					{
						return values(e, false);
					}
				};
			default:
				return new g.a.d.d.n()
				{
					@Override
					public String d()
					{
						return e.getTextContent().trim();
					}


					@Override
					public boolean e()
					{
						// True only for an element with no child nodes at all, such as
						// <D:displayname/>. Whitespace counts as a child, so <D:displayname>
						// </D:displayname> gives false while d() gives "" after trimming.
						return !e.hasChildNodes();
					}
				};
		}
	}
}
