/*
 * Builds one HttpClient when the class loads, with a 10-second connect timeout and normal
 * redirects, and returns that same instance to every caller.
 */
package alvevio.http;

import java.net.http.HttpClient;
import java.time.Duration;

/** Um único HttpClient compartilhado pela aplicação. */
public class HttpClientFactory {

	/**
	 * Redirect.NORMAL follows redirects except those that go from HTTPS to HTTP.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	public static HttpClient getHttpClient() {
		return CLIENT;
	}
}
