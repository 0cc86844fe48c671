package org.dmfs.dav.resources;

import java.net.URI;

/**
 * An interface to all the properties of a principal.
 *
 */
public interface Principal {

    /**
     * Return an iterable of URIs for things this principal is granted write access to.
     *
     * @return Iterable<URI>
     */
    Iterable<URI> getProxyWriteFor();

    /**
     * Return an iterable of the calendar home URIs of this principal.
     *
     * @return Iterable<URI>
     */
    Iterable<URI> getCalendarHomeSet();

    /**
     * Return an iterable of URIs for things this principal is granted read access to.
     *
     * @return Iterable<URI>
     */
    Iterable<URI> getProxyReadFor();

    /**
     * Return the calendar user addresses of this principal as URIs. They may use any scheme.
     */
    Iterable<URI> getCalendarUserAddresses();

    /**
     * Return the URI of this resource.
     *
     * @return URI
     */
    URI getUri();

} // end interface Principal
