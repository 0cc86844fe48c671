/*
 * Each implementation turns one value into one Apache HttpClient request header.
 */
package common.lib.http.headers;

import org.apache.http.Header;

/**
 * Supplies a request header, built on a value the caller gives (which may be empty).
 */
public interface HeaderProvider
{
	Header getHeader(String value);
}
