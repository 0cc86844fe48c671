// Stand-in for the obfuscated DAV library that the resource classes are written against (not available here).
package org.dmfs.android.davpush.a;

import g.a.d.i.q;

import org.w3c.dom.Element;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** WebDAV-Push collection properties. */
public final class b_2
{
	public static final String NAMESPACE = "https://bitfire.at/webdav-push";

	public static final class a_2
	{
		/** The (relative) URL to send subscriptions to. */
		public static final q<URI> a = q.href(NAMESPACE, "push-subscribe-url");

		/** The push topic of the collection. */
		public static final q<String> b = q.text(NAMESPACE, "push-topic");

		/** The transports: each transport element holds the href of its endpoint and one element naming its type. */
		public static final q<Map<URI, g_2>> c = new q<>(g.a.B.c_2.a(NAMESPACE, "push-transports"), e -> {
			Map<URI, g_2> result = new HashMap<>();
			for (Element transport : q.children(e))
			{
				URI href = null;
				g_2 value = null;
				for (Element child : q.children(transport))
				{
					if ("href".equals(child.getLocalName()))
					{
						href = URI.create(child.getTextContent().trim());
					}
					else
					{
						value = new g_2(child.getLocalName(), child.getTextContent().trim());
					}
				}
				if (href != null)
				{
					result.put(href, value);
				}
			}
			return result;
		});
	}
}
