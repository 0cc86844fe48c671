/*
 * Reports an XML failure as a ResponseException and attaches the cause through initCause; the
 * cause may be null, as addChild passes.
 */
package caldav.xml;

import caldav.sync.exceptions.ResponseException;

/**
 * XML that could not be read.
 */
public class XmlException extends ResponseException {

	public XmlException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
