/*
 * Models one CardDAV address book built from a success response. parseResponse makes the URI end
 * in a slash and uses the last path segment when no display name is given. It also reads reports,
 * description, privileges and push settings, and takes the sync-token before the ctag. As a
 * Parcelable it carries only the URI, names, description, reports and privileges; push fields and
 * the sync token are not written, so they are null after readFromParcel. An absent or empty
 * privilege set grants every privilege, while an absent report set supports none.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import caldav.sync.ServerSpecific;
import caldav.sync.core.CoreDav;
import g.a.B.c_2;
import g.a.d.f.b_2;
import g.a.d.g.e_2;
import g.a.d.m.f_2;
import org.dmfs.android.davpush.a.g_2;
import org.dmfs.android.servicediscovery.AbstractResource;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CardDavAddressbookResource extends AbstractResource implements Parcelable, Describable, Privileged
{
    private Uri uri;
    private Set<c_2> supportedReports;
    private String description;
    private String displayName;
    private Set<c_2> privileges;
    private String pushTopic;
    private URI pushSubscribeUrl;
    private Map<URI, g_2> pushTransports;
    private String syncToken;

    /**
     * Used by CardDavAddressbookResourceCreator before readFromParcel fills the fields.
     */
    CardDavAddressbookResource()
    {
    }

    public CardDavAddressbookResource(g.a.d.i.p response)
    {
        super();
        parseResponse(response);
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
        // Example: path /book/home/ is cut to /book/home, so the name becomes home. A path of just
        // / gives an empty name.
        if (TextUtils.isEmpty(displayName))
        {
            final String path = this.uri.getPath();
            final String pathToCheck = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
            final int lastSlashIndex = pathToCheck.lastIndexOf("/");
            displayName = pathToCheck.substring(lastSlashIndex + 1);
        }
        supportedReports = response.a(b_2.a_2.d);
        description = response.a(f_2.a_2.a);
        // Null, empty or one-character descriptions fall back to the second description property.
        if (TextUtils.isEmpty(description) || description.length() < 2)
        {
            description = response.a(g.a.d.e.b_2.a_2.a);
        }
        privileges = response.a(e_2.b_2.a);
        pushTopic = response.a(org.dmfs.android.davpush.a.b_2.a_2.b);
        URI relativePushSubscribeUrl = response.a(org.dmfs.android.davpush.a.b_2.a_2.a);
        if (relativePushSubscribeUrl != null)
        {
            // Resolved against the response URI; pushSubscribeUrl stays null when the property is
            // absent.
            pushSubscribeUrl = response.b().resolve(relativePushSubscribeUrl);
        }
        pushTransports = response.a(org.dmfs.android.davpush.a.b_2.a_2.c);
        // the sync-token if there is one, else the ctag
        syncToken = response.a(CoreDav.Properties.SYNC_TOKEN);
        // An empty sync-token is treated like a missing one, so the ctag is used.
        if (TextUtils.isEmpty(syncToken))
        {
            syncToken = response.a(ServerSpecific.Properties.GETCTAG);
        }
    }

    public void readFromParcel(Parcel source)
    {
        uri = source.readParcelable(CardDavAddressbookResource.class.getClassLoader());
        displayName = source.readString();
        description = source.readString();
        // The order must match writeToParcel. A zero count leaves the set null, which the checks
        // below treat like an empty set.
        int expectedSupportedReports = source.readInt();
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
    }

    /**
     * Return true if this address book has the required privilege or if no privileges are set at all
     *
     * @param privilege
     *            the privilege to look for
     * @return <code>true</code> if this address book has the privilege, <code>false</code> otherwise
     */
    public boolean hasPrivilege(c_2 privilege)
    {
        // Null or empty means no privilege list was received, and every privilege is then allowed.
        return privileges == null || privileges.size() == 0 || privileges.contains(privilege);
    }

    @Override
    public boolean supportsPrivilege(Privilege privilege)
    {
        // A privilege whose string form is WRITE_CONTENT is looked up as write-content in the DAV:
        // namespace.
        return hasPrivilege(c_2.a("DAV:", privilege.toString().replace('_', '-')));
    }

    /**
     * Null, as after reading a zero count, means no report is supported.
     */
    public boolean supportsReport(c_2 reportName)
    {
        return supportedReports != null && supportedReports.contains(reportName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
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

    public String getPushTopic()
    {
        return pushTopic;
    }

    public URI getPushSubscribeUrl()
    {
        return pushSubscribeUrl;
    }

    public Map<URI, g_2> getPushTransports()
    {
        return pushTransports;
    }

    public String getSyncToken()
    {
        return syncToken;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeString(description);
        // Writes a count first, then the two name strings per entry. Null is written as a count of
        // zero.
        if (supportedReports != null)
        {
            dest.writeInt(supportedReports.size());
            for (c_2 qName : supportedReports)
            {
                dest.writeString(qName.b);
                dest.writeString(qName.c);
            }
        }
        else
        {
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
    }

    /**
     * Android looks up this field by name when unparcelling.
     */
    public static final Creator<CardDavAddressbookResource> CREATOR = new CardDavAddressbookResourceCreator();
}
