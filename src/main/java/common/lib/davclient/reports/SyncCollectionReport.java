/*
 * REPORT is built once, when Definition is first loaded, from the namespace and the element name.
 */
package common.lib.davclient.reports;

import g.a.B.c_2;


/**
 * The WebDAV sync-collection REPORT (RFC 6578).
 */
public final class SyncCollectionReport
{
	public static final class Definition
	{
		public static final c_2 REPORT = c_2.a("DAV:", "sync-collection");
	}
}
