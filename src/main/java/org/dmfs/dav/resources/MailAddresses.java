package org.dmfs.dav.resources;

import g.a.l.a.g_2;
import g.a.l.c_2;
import g.a.n.h.a.b_2;
import g.a.n.h.c.a_2;

import java.net.URI;

/**
 * The mail addresses (scheme specific parts of mailto URIs) of the owner of an optional {@link OwnedResource}.
 *
 */
public final class MailAddresses extends a_2<String>
{
    /**
     * Keeps only addresses whose scheme is "mailto", ignoring case, and returns their scheme
     * specific parts. "mailto:someone@host" gives "someone@host".
     */
    public MailAddresses(final g.a.n.h.a_2<OwnedResource> ownedResource)
    {
        super(new b_2<>(new g.a.n.e.b.b_2<>(
                (URI it) -> it.getSchemeSpecificPart(),
                new g_2<>(
                        (URI it) -> "mailto".equalsIgnoreCase(it.getScheme()),
                        new g.a.n.h.c.b_2<>((OwnedResource resource) -> resource.owner() == null ? c_2.<URI>a() : resource.owner().getCalendarUserAddresses(),
                                ownedResource).a(c_2.a())))));
    }
}
