/*
 * Serializes a DavEntity's XML to UTF-8 bytes once. Each call to request then builds a fresh HTTP
 * request from those bytes together with the entity's method and headers.
 */
package caldav.transport.body;

import caldav.http.entities.DavEntity;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The body of a DavEntity serialized once into memory, so that it can be sent again (after an auth challenge or on retry).
 */
public class BufferedEntity {

	private final DavEntity entity;
	private final byte[] body;

	/**
	 * @param maxSize
	 *            the largest body this buffers
	 */
	public BufferedEntity(DavEntity entity, int maxSize) {
		this.entity = entity;
		// The whole body is built before the size check, and the limit counts UTF-8 bytes, not
		// characters: with maxSize 1024, a 1025-byte body throws IllegalArgumentException.
		this.body = entity.toXml().toString().getBytes(StandardCharsets.UTF_8);
		if (body.length > maxSize) {
			throw new IllegalArgumentException("request body larger than " + maxSize + " bytes");
		}
	}

	public CloseableHttpClient getClient() {
		return entity.getClient().get();
	}

	public HttpUriRequest request(URI uri) {
		// Each call wraps the same array in a new ByteArrayEntity, so every built request carries
		// the full body.
		RequestBuilder request = RequestBuilder.create(entity.getMethod()).setUri(uri)
				.setEntity(new ByteArrayEntity(body, ContentType.create("application/xml", StandardCharsets.UTF_8)));
		for (Map.Entry<String, String> header : entity.getHeaders().entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		return request.build();
	}
}
