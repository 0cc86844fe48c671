/*
 * The contract between a request and the client that sends it: toHttp builds the message, handle
 * receives the fully read response, and getEntity returns that response afterwards.
 */
package caldav.sync.requests;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A request that DavClient.execute sends; it keeps the response it receives.
 */
public interface HttpRequest {

	HttpUriRequest toHttp();

	/**
	 * Takes the response (read in full) and returns whether the request succeeded.
	 */
	boolean handle(Response response) throws IOException;

	/**
	 * The response, null before the request was sent.
	 */
	Response getEntity();
}
