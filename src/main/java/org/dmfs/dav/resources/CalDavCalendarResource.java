/*
 * Models one CalDAV calendar collection and carries it between Android components as a Parcelable.
 * It is filled in one of two ways: parseProperties, from a property response plus an
 * OwnedResource, or parseResponse, from a success response, with a session built alongside. Both
 * parsers make the URI end in a slash, use the last path segment when no display name is given,
 * map component names onto ComponentType and take the sync-token before the ctag. An absent or
 * empty component or privilege set allows everything, while an absent report set allows nothing.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import caldav.sync.ServerSpecific;
import caldav.sync.core.CoreDav;
import g.a.B.c_2;
import g.a.d.e.b_2;
import g.a.d.g.e_2;
import g.a.o.f_2;
import g.a.u.e.d_2;
import org.dmfs.android.davpush.a.g_2;

import java.net.URI;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalDavCalendarResource extends AbstractCalendarResource implements Parcelable, Privileged
{
    private static final String TAG = "CalDavCalendarResource";
    private String description;
    private String resourceId;
    private String displayName;
    /**
     * Null or empty means every component is supported, as supportsComponent shows.
     */
    private EnumSet<ComponentType> componentTypes;
    private Uri uri;
    /**
     * Null means no report is supported; only parseResponse and readFromParcel ever fill it.
     */
    private Set<c_2> supportedReports;
    private Integer color;
    /**
     * Null or empty means every privilege is granted, as hasPrivilege shows.
     */
    private Set<c_2> privileges;
    private URI addMemberUrl;
    /**
     * Set only by the constructor that takes a webdav response; it is null otherwise, including
     * after unparcelling.
     */
    private g.a.b.m session;
    /**
     * Set only by the constructor that takes an OwnedResource.
     */
    private OwnedResource resource;
    private String pushTopic;
    private URI pushSubscribeUrl;
    private Map<URI, g_2> pushTransports;
    private String syncState;

    /**
     * Used by CalDavCalendarResourceCreator, which then fills the fields through readFromParcel.
     */
    CalDavCalendarResource()
    {
    }

    /**
     * Fills the fields through parseProperties; session stays null on this path.
     */
    public CalDavCalendarResource(g.a.d.d.m response, OwnedResource resource)
    {
        super();
        parseProperties(response);
        this.resource = resource;
    }

    /**
     * Builds the session from both responses, then parses the first one. A non-success response
     * makes parseResponse throw IllegalArgumentException. resource stays null on this path.
     */
    public CalDavCalendarResource(g.a.d.i.p response, g.a.d.c.g_2 webdavResponse)
    {
        super();
        this.session = new g.a.b.m(response, webdavResponse);
        parseResponse(response);
    }

    private void parseProperties(g.a.d.d.m response)
    {
        String uri = response.c().toString();
        if (!uri.endsWith("/"))
        {
            uri = uri + "/";
        }
        this.uri = Uri.parse(uri);
        // get displayname
        g.a.d.d.k property = response.a("displayname");
        if (property instanceof g.a.d.d.n)
        {
            displayName = ((g.a.d.d.n) property).d();
        }
        // The fallback name is the last path segment. Path /cal/work/ is cut to /cal/work, whose
        // last slash is at index 4, so the name becomes work. A path of just / gives an empty
        // name.
        if (TextUtils.isEmpty(displayName))
        {
            final String path = this.uri.getPath();
            final String pathToCheck = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
            final int lastSlashIndex = pathToCheck.lastIndexOf("/");
            displayName = pathToCheck.substring(lastSlashIndex + 1);
        }
        // color
        property = response.a("calendar-color", "http://apple.com/ns/ical/");
        if (property instanceof g.a.d.d.n)
        {
            color = parseColor(((g.a.d.d.n) property).d());
        }
        // supported component types
        property = response.a(g.a.d.d.o.e(), "urn:ietf:params:xml:ns:caldav");
        // If the property is absent, componentTypes stays null. If every listed name is unknown,
        // the set ends up empty. Both cases count as supporting every component.
        if (property instanceof g.a.d.d.o)
        {
            componentTypes = EnumSet.noneOf(ComponentType.class);
            for (String component : ((g.a.d.d.o) property).d())
            {
                try
                {
                    componentTypes.add(ComponentType.valueOf(component));
                }
                catch (IllegalArgumentException e)
                {
                    try
                    {
                        componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
                    }
                    catch (IllegalArgumentException e2)
                    {
                        // A name that matches no constant, even in upper case, is left out of the
                        // set.
                        f_2.b(TAG, "unknown component type " + component);
                    }
                }
            }
        }
        // privileges
        property = response.a(g.a.d.d.g_2.e(), "DAV:");
        if (property instanceof g.a.d.d.g_2)
        {
            privileges = new HashSet<c_2>(16);
            for (String privilege : ((g.a.d.d.g_2) property).d())
            {
                try
                {
                    // Privileges for which this call throws IllegalArgumentException are left out
                    // of the set.
                    privileges.add(c_2.a("DAV:", privilege));
                }
                catch (IllegalArgumentException e)
                {
                    f_2.c(TAG, "ignoring unknown privilege " + privilege);
                }
            }
        }
        // add member
        property = response.a("add-member");
        if (property instanceof g.a.d.d.n && !((g.a.d.d.n) property).e())
        {
            final String memberId = ((g.a.d.d.n) property).d();
            if (!TextUtils.isEmpty(memberId))
            {
                addMemberUrl = URI.create(uri.toString()).resolve(memberId);
                f_2.d(TAG, "got add-member uri: " + addMemberUrl.toASCIIString());
            }
        }
        // resource-id
        property = response.a("resource-id");
        if (property instanceof g.a.d.d.n && !((g.a.d.d.n) property).e())
        {
            resourceId = ((g.a.d.d.n) property).d();
        }
        // push-topic
        property = response.a("push-topic");
        if (property instanceof g.a.d.d.n)
        {
            pushTopic = ((g.a.d.d.n) property).d();
            f_2.d(TAG, "push-topic " + pushTopic);
        }
        // sync state: the sync-token if there is one, else the ctag
        property = response.a("sync-token");
        // Falls back to getctag when sync-token is missing, is of another type, or e() holds for
        // it. The same test on the result then decides whether syncState is set at all.
        if (!(property instanceof g.a.d.d.n) || ((g.a.d.d.n) property).e())
        {
            property = response.a("getctag");
        }
        if (property instanceof g.a.d.d.n && !((g.a.d.d.n) property).e())
        {
            syncState = ((g.a.d.d.n) property).d();
        }
        // push-subscribe-url
        property = response.a("push-subscribe-url");
        if (property instanceof g.a.d.d.n)
        {
            // Unlike addMemberUrl, this value is used as given and not resolved against the
            // collection URI. URI.create throws IllegalArgumentException on a malformed value.
            pushSubscribeUrl = URI.create(((g.a.d.d.n) property).d());
            f_2.d(TAG, "select gateway " + pushSubscribeUrl);
        }
    }

    private void parseResponse(g.a.d.i.p response)
    {
        // Any value other than -1 aborts construction with IllegalArgumentException before any
        // field is assigned.
        if (response.c() != -1)
        {
            // it's not a success response, no property elements are supported
            throw new IllegalArgumentException("Can not create resource from error response");
        }
        String uri = response.b().toString();
        if (!uri.endsWith("/"))
        {
            uri = uri + "/";
        }
        this.uri = Uri.parse(uri);
        displayName = response.a(g.a.d.i.r.c_2.a);
        if (TextUtils.isEmpty(displayName))
        {
            final String path = this.uri.getPath();
            final String pathToCheck = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
            final int lastSlashIndex = pathToCheck.lastIndexOf("/");
            displayName = pathToCheck.substring(lastSlashIndex + 1);
        }
        color = response.a(b_2.a_2.b);
        supportedReports = response.a(g.a.d.f.b_2.a_2.d);
        description = response.a(g.a.d.m.f_2.a_2.a);
        // Descriptions shorter than two characters, such as an empty string or a single letter,
        // are replaced by the second description property.
        if (description == null || description.length() < 2)
        {
            description = response.a(b_2.a_2.a);
        }
        Set<String> types = response.a(g.a.d.h.a_2.a_3.c);
        if (types != null)
        {
            componentTypes = EnumSet.noneOf(ComponentType.class);
            for (String component : types)
            {
                // Null has to be skipped here: ComponentType.valueOf(null) throws
                // NullPointerException, which the IllegalArgumentException handlers below would
                // not catch.
                if (component == null)
                {
                    // skip null values
                    continue;
                }
                try
                {
                    componentTypes.add(ComponentType.valueOf(component));
                }
                catch (IllegalArgumentException e)
                {
                    try
                    {
                        componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
                    }
                    catch (IllegalArgumentException e2)
                    {
                        f_2.b(TAG, "unknown component type " + component);
                    }
                }
            }
        }
        privileges = response.a(e_2.b_2.a);
        resourceId = response.a(g.a.d.k.a_2.a_3.a);
        // An empty sync-token counts as missing, so the ctag is used instead.
        syncState = response.a(CoreDav.Properties.SYNC_TOKEN);
        if (TextUtils.isEmpty(syncState))
        {
            syncState = response.a(ServerSpecific.Properties.GETCTAG);
        }
        // push
        pushTopic = response.a(org.dmfs.android.davpush.a.b_2.a_2.b);
        URI relativePushSubscribeUrl = response.a(org.dmfs.android.davpush.a.b_2.a_2.a);
        if (relativePushSubscribeUrl != null)
        {
            pushSubscribeUrl = response.b().resolve(relativePushSubscribeUrl);
        }
        pushTransports = response.a(org.dmfs.android.davpush.a.b_2.a_2.c);
        URI url = response.a(g.a.d.l.a_2.a);
        // Resolved the same way against the response URI; stays null when the property is absent.
        addMemberUrl = url == null ? url : response.b().resolve(url);
    }

    /**
     * Turns a hex color, with or without a leading #, into an opaque ARGB int. Returns null when
     * value is null or is not valid hex.
     */
    private Integer parseColor(String value)
    {
        if (value == null)
        {
            return null;
        }
        if (value.startsWith("#"))
        {
            value = value.substring(1);
        }
        try
        {
            long lColor = Long.parseLong(value, 16);
            int iColor = (int) lColor;
            // More than six digits is read as RRGGBBAA. #FF8800CC parses to 0xFF8800CC; shifting
            // right by 8 drops the CC byte. The mask clears the sign bits that the arithmetic
            // shift copied in, giving 0x00FF8800, and full alpha then gives 0xFFFF8800. The given
            // alpha is discarded.
            if (value.length() > 6)
            {
                // we got alpha
                iColor = (iColor >> 8 & 0x00ffffff) | 0xff000000;
            }
            else
            {
                // Six digits such as FF8800 become 0xFFFF8800. Shorter input is not padded, so FFF
                // becomes 0xFF000FFF.
                iColor = iColor | 0xff000000; // set alpha
            }
            return iColor;
        }
        catch (NumberFormatException e)
        {
            // An empty string, a non-hex character or a value too large for a long all end here
            // with null.
            f_2.a(TAG, "error in color " + value);
            return null;
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes. session, resource, pushTransports and
     * syncState are not in the parcel, so they stay null on an unparcelled instance.
     */
    public void readFromParcel(Parcel source)
    {
        uri = source.readParcelable(CalDavCalendarResource.class.getClassLoader());
        displayName = source.readString();
        description = source.readString();
        resourceId = source.readString();
        color = (Integer) source.readSerializable();

        int expectedSupportedReports = source.readInt();
        // A count of zero leaves the set null, so an empty set that was written out comes back as
        // null. supportsReport and hasPrivilege give the same answer for both.
        if (expectedSupportedReports > 0)
        {
            supportedReports = new HashSet<c_2>(16);
            while (expectedSupportedReports-- > 0)
            {
                supportedReports.add(c_2.a(source.readString(), source.readString()));
            }
        }
        int expectedPrivileges = source.readInt();
        if (expectedPrivileges > 0)
        {
            privileges = new HashSet<c_2>(16);
            while (expectedPrivileges-- > 0)
            {
                privileges.add(c_2.a(source.readString(), source.readString()));
            }
        }
        // This cast is unchecked; the result is whatever writeToParcel serialized, possibly null.
        componentTypes = (EnumSet<ComponentType>) source.readSerializable();
        pushTopic = source.readString();
        pushSubscribeUrl = (URI) source.readSerializable();
        addMemberUrl = (URI) source.readSerializable();
    }

    @Override
    public void setDisplayName(String name)
    {
        displayName = name;
    }

    @Override
    public boolean supportsReport(c_2 reportName)
    {
        return supportedReports != null && supportedReports.contains(reportName);
    }

    @Override
    public boolean supportsComponent(ComponentType component)
    {
        // Returns true for every component when no types are known, so a calendar that declares no
        // types is offered for all of them.
        return componentTypes == null || componentTypes.size() == 0 || componentTypes.contains(component);
    }

    @Override
    public boolean supportsPrivilege(Privilege privilege)
    {
        // Turns the privilege's string form into a DAV privilege name by swapping underscores for
        // hyphens. For example, WRITE_CONTENT becomes write-content in namespace DAV:.
        return hasPrivilege(c_2.a("DAV:", privilege.toString().replace('_', '-')));
    }

    /**
     * Return true if this calendar has the required privilege or if no privileges are set at all
     *
     * @param privilege
     *            the privilege to look for
     * @return <code>true</code> if this calendar has the privilege, <code>false</code> otherwise
     */
    public boolean hasPrivilege(c_2 privilege)
    {
        return privileges == null || privileges.size() == 0 || privileges.contains(privilege);
    }

    @Override
    public boolean onlySupportsComponent(ComponentType component)
    {
        // Needs an explicit one-element set. A null or empty set, which supportsComponent treats
        // as all components, gives false here.
        return componentTypes != null && componentTypes.size() == 1 && supportsComponent(component);
    }

    @Override
    public void setColor(int color)
    {
        this.color = color;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // Only the uri field takes part in equality; all other fields may differ.
        if (!(o instanceof CalDavCalendarResource))
        {
            return false;
        }
        // Both URIs are rebuilt from three of their parts through the same chain, and the
        // resulting strings are compared. hashCode must keep doing the same so that equal
        // resources hash equally.
        g.a.u.f_2 uri = new g.a.u.h.a_2(new g.a.u.b.e_2(this.uri.toString()));
        g.a.u.f_2 uriO = new g.a.u.h.a_2(new g.a.u.b.e_2(((CalDavCalendarResource) o).uri.toString()));
        g.a.u.h.b_2 nUri =
            new g.a.u.h.b_2(
                uri.a().value(),
                uri.e().value(),
                new d_2(uri.c(), new g.a.u.e.f_2(g.a.u.b.c_2.a)));
        g.a.u.h.b_2 nUriO =
            new g.a.u.h.b_2(
                uriO.a().value(),
                uriO.e().value(),
                new d_2(uriO.c(), new g.a.u.e.f_2(g.a.u.b.c_2.a)));
        return new g.a.u.h.c_2(nUri).toString().equals(new g.a.u.h.c_2(nUriO).toString());
    }

    @Override
    public int hashCode()
    {
        // Mirrors the construction in equals exactly; changing one without the other breaks the
        // equals/hashCode contract.
        g.a.u.f_2 uri = new g.a.u.h.a_2(new g.a.u.b.e_2(this.uri.toString()));
        g.a.u.h.b_2 nUri =
            new g.a.u.h.b_2(
                uri.a().value(),
                uri.e().value(),
                new d_2(uri.c(), new g.a.u.e.f_2(g.a.u.b.c_2.a)));
        return new g.a.u.h.c_2(nUri).toString().hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.dav.resources.Describable#getDescription()
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public Uri getUri()
    {
        return uri;
    }

    @Override
    public g.a.t.e_2<OwnedResource> getResource()
    {
        // Wraps the field on each call. The wrapped value is null for resources built from a
        // webdav response or from a parcel.
        return new g.a.t.d_2<OwnedResource>(resource);
    }

    @Override
    public g.a.b.m getSession()
    {
        return session;
    }

    @Override
    public Integer getColor()
    {
        return color;
    }

    @Override
    public String getPushTopic()
    {
        return pushTopic;
    }

    @Override
    public String getSyncState()
    {
        return syncState;
    }

    public URI getAddMemberUrl()
    {
        return addMemberUrl;
    }

    /**
     *
     * @return the value of CALDAV:resource-id if present or null.
     */
    public String getResourceId()
    {
        return resourceId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes here is the parcel format, and readFromParcel must read the same
        // sequence.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeString(description);
        dest.writeString(resourceId);
        dest.writeSerializable(color);

        if (supportedReports != null)
        {
            // Each name is written as two strings, field b then field c, which readFromParcel
            // passes back to c_2.a in that order.
            dest.writeInt(supportedReports.size());
            for (c_2 qName : supportedReports)
            {
                dest.writeString(qName.b);
                dest.writeString(qName.c);
            }
        }
        else
        {
            // Null is written as a count of zero, and readFromParcel then leaves the set null.
            dest.writeInt(0);
        }

        if (privileges != null)
        {
            dest.writeInt(privileges.size());
            for (c_2 qName : privileges)
            {
                dest.writeString(qName.b);
                dest.writeString(qName.c);
            }
        }
        else
        {
            dest.writeInt(0);
        }

        dest.writeSerializable(componentTypes);
        dest.writeString(pushTopic);
        dest.writeSerializable(pushSubscribeUrl);
        dest.writeSerializable(addMemberUrl);
    }

    public URI getPushSubscribeUrl()
    {
        return pushSubscribeUrl;
    }

    public Map<URI, g_2> getPushTransports()
    {
        return pushTransports;
    }

    /**
     * Android looks up this field by name when unparcelling.
     */
    public static final Creator<CalDavCalendarResource> CREATOR = new CalDavCalendarResourceCreator();
}
