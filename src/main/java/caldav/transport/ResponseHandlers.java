/*
 * Groups the body handlers. multiStatus parses the entity's stream as a multistatus and passes the
 * request URI along with it.
 */
package caldav.transport;

import caldav.http.MultiStatusResponse;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * Turn a successful response body into a result.
 */
public final class ResponseHandlers {

	public interface Handler<T> {
		T handle(URI request, HttpEntity body) throws IOException;
	}

	public static Handler<MultiStatusResponse> multiStatus() {
		return (request, body) -> new MultiStatusResponse(request, body.getContent());
	}
}
