/*
 * Runs one request from a buffered entity through its client with the shared HTTP context. Error
 * statuses become typed exceptions, accepted bodies go to the handler, and the body is consumed
 * before the response closes.
 */
package caldav.execution;

import caldav.transport.ResponseHandlers;
import caldav.transport.body.BufferedEntity;
import caldav.transport.errors.NotFoundException;
import caldav.transport.errors.ProtocolViolationException;
import caldav.transport.errors.ResponseParseException;
import caldav.transport.errors.ServerErrorException;
import caldav.transport.errors.UnauthorizedException;
import caldav.xml.XmlException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends a buffered entity within a client's context (credentials, auth state) and maps the status to typed errors.
 */
public class RequestExecutor {

	private final HttpClientContext context;
	/**
	 * Defaults to strict, so only 207 passes unless setStrict(false) is called.
	 */
	private boolean strict = true;

	public RequestExecutor(HttpClientContext context) {
		this.context = context;
	}

	/**
	 * When strict, only 207 Multi-Status is accepted; otherwise any 2xx answer with a body is handed to the handler.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public <T> T execute(URI uri, BufferedEntity entity, ResponseHandlers.Handler<T> handler) throws IOException {
		try (CloseableHttpResponse response = entity.getClient().execute(entity.request(uri), context)) {
			int status = response.getStatusLine().getStatusCode();
			String message = status + " " + response.getStatusLine().getReasonPhrase() + " from " + uri;
			try {
				if (status == 401) {
					throw new UnauthorizedException(message);
				}
				// 410 Gone maps to the same NotFoundException as 404.
				if (status == 404 || status == 410) {
					throw new NotFoundException(message);
				}
				if (status >= 500) {
					throw new ServerErrorException(status, message);
				}
				// Reached only by statuses below 500 other than 401, 404 and 410. For example, 200
				// with a body passes when not strict, while 204 without a body, any 3xx, or 207
				// without an entity fails.
				if (response.getEntity() == null || status != 207 && (strict || status < 200 || status > 299)) {
					throw new ProtocolViolationException("unexpected " + message);
				}
				return handler.handle(uri, response.getEntity());
			} catch (XmlException e) {
				throw new ResponseParseException("invalid response: " + message, e);
			} finally {
				// Runs on success and on every exception; reading the rest of the body lets the
				// client reuse the connection.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
}
