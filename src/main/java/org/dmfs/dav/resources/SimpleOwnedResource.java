/*
 * Immutable pair of a resource URI and its owning Principal, neither of them checked.
 * MailAddresses treats a null owner as having no addresses.
 */
package org.dmfs.dav.resources;

import java.net.URI;

public final class SimpleOwnedResource implements OwnedResource
{
    private final URI uri;
    private final Principal owner;

    public SimpleOwnedResource(URI uri, Principal owner)
    {
        this.uri = uri;
        this.owner = owner;
    }

    @Override
    public URI getUri()
    {
        return uri;
    }


    @Override
    public Principal owner()
    {
        return owner;
    }

}
