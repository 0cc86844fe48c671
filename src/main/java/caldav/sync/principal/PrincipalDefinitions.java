/*
 * Defines the typed name of DAV:principal-URL, whose href is turned into a URI by
 * PropertyName::href.
 */
package caldav.sync.principal;

import caldav.schema.PropertyName;
import caldav.sync.properties.DavProperties;

import java.net.URI;

/**
 * Principal properties.
 */
public final class PrincipalDefinitions {

	public static final class Properties {
		public static final PropertyName<URI> PRINCIPAL_URL = new PropertyName<>(DavProperties.DAV, "principal-URL", PropertyName::href);
	}
}
