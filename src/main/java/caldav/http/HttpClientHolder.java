package caldav.http;

import java.util.function.Supplier;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Gives the HTTP client to send entity requests with, created by the factory when first needed.
 */
public class HttpClientHolder {

	private final Supplier<CloseableHttpClient> factory;

	public HttpClientHolder(Supplier<CloseableHttpClient> factory) {
		this.factory = factory;
	}

	public CloseableHttpClient get() {
		return factory.get();
	}
}
