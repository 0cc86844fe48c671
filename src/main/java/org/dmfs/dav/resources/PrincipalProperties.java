/*
 * Reads a principal's properties from one DAV response. Each getter looks up one property, returns
 * c_2.a() when the property is absent, and otherwise maps its string values to URIs. Proxy and
 * calendar-home values are resolved against the response URI, while calendar user addresses are
 * taken as full URIs. Identity is the response URI, so equals and hashCode agree with any other
 * Principal that reports the same URI.
 */
package org.dmfs.dav.resources;

import g.a.d.d.d_2;
import g.a.d.d.e_2;
import g.a.l.a.b_2;
import g.a.l.c_2;
import g.a.n.k.b.a_2;
import g.a.o.f_2;

import java.net.URI;

/**
 * Encapsulation of the properties of a principal {@link Principal}.
 */
public final class PrincipalProperties implements Principal {
    private final g.a.d.d.m response;

    /**
     * Create a PrincipalProperties object.
     *
     * @param webdavResponse
     *            the DAV response of the principal.
     */
    public PrincipalProperties(final g.a.d.d.m webdavResponse) {
        this.response = webdavResponse;
    }

    @Override
    public Iterable<URI> getProxyWriteFor() {
        final URI baseUrl = response.c();
        final d_2 proxyWriteProp =
                (d_2) response.a(d_2.e(), "http://calendarserver.org/ns/");

        if (proxyWriteProp == null) {
            return c_2.a();
        }
        else {
            return new b_2<>(
                    new g.a.n.e.b.b_2<>(
                            (String value) -> {
                                try {
                                    if (value.startsWith("/caldav//users/")) {
                                        value = value.replace("/caldav//users/", "/caldav/users/");
                                    }
                                    f_2.d("CalDAV", "found calendar-proxy-write-for: '" + value + "'");
                                    return baseUrl.resolve(value);
                                } catch (Exception e) {
                                    f_2.d("CalDAV", "error during calendar-proxy-write-for scan");
                                    e.printStackTrace();
                                }
                                return null;
                            },
                            proxyWriteProp.d()), new g.a.m.c.c_2<>());
        }
    }

    @Override
    public Iterable<URI> getCalendarHomeSet() {
        final URI baseUrl = response.c();
        final g.a.d.d.b_2 calHomeProp = (g.a.d.d.b_2) response.a(g.a.d.d.b_2.e(), "urn:ietf:params:xml:ns:caldav");

        if (calHomeProp == null) {
            return c_2.a();
        }
        else {
            // There is no try here, so an unparsable value throws IllegalArgumentException from
            // URI.resolve.
            return new g.a.n.e.b.b_2<>(
                    (String value) -> baseUrl.resolve(value),
                    calHomeProp.d());
        }
    }

    @Override
    public Iterable<URI> getProxyReadFor() {
        final URI baseUrl = response.c();
        final g.a.d.d.c_2 proxyReadProp =
                (g.a.d.d.c_2) response.a(g.a.d.d.c_2.e(), "http://calendarserver.org/ns/");

        if (proxyReadProp == null) {
            return c_2.a();
        }
        else {
            return new b_2<>(
                    new g.a.n.e.b.b_2<>(
                            (String value) -> {
                                try {
                                    // Same doubled-slash repair as in getProxyWriteFor.
                                    if (value.startsWith("/caldav//users/")) {
                                        value = value.replace("/caldav//users/", "/caldav/users/");
                                    }
                                    f_2.d("CalDAV", "found calendar-proxy-read-for: '" + value + "'");
                                    return baseUrl.resolve(value);
                                } catch (Exception e) {
                                    f_2.d("CalDAV", "error during calendar-proxy-read-for scan");
                                    e.printStackTrace();
                                }
                                return null;
                            },
                            proxyReadProp.d()), new g.a.m.c.c_2<>());
        }
    }

    @Override
    public Iterable<URI> getCalendarUserAddresses() {
        final e_2 calUserAddrProp = (e_2) response.a(e_2.e(), "urn:ietf:params:xml:ns:caldav");

        if (calUserAddrProp == null) {
            return c_2.a();
        }
        else {
            // Values go through URI.create without resolving, so a relative value stays relative
            // and a malformed one throws IllegalArgumentException.
            return new g.a.n.e.b.b_2<>(
                    (String value) -> URI.create(value),
                    new a_2<>(new g.a.t.d_2<>(calUserAddrProp.d()), c_2.<String>a()).value());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Principal) {
            // Compares with any Principal implementation by URI alone.
            return ((Principal) other).getUri().equals(getUri());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same URI that equals compares, keeping the two consistent.
        return getUri().hashCode();
    }

    @Override
    public URI getUri() {
        return response.c();
    }

}
