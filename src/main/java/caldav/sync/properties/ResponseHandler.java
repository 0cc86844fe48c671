/*
 * Callback for each parsed DavResource of a multistatus. All handlers here return true.
 */
package caldav.sync.properties;

/**
 * Receives each response of a multistatus in turn; returning false skips the rest.
 */
@FunctionalInterface
public interface ResponseHandler {

	boolean handle(DavResource response);
}
