package org.dmfs.dav.resources;

import java.net.URI;

public interface OwnedResource
{
    /**
     * @return The URI of this resource
     */
    URI getUri();


    /**
     * SimpleOwnedResource returns whatever owner it was given, which may be null.
     */
    Principal owner();
}
