/*
 * Each public method builds a request and hands it to executar. executar adds a 60-second timeout,
 * sends the request through the shared client and logs the tag, method, URI and status. It then
 * returns the body for a 2xx status or throws IOException carrying the status and body. The three
 * methods that take a key add a JSON Content-Type header and put apiKey into Authorization
 * unchanged.
 */
package util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import alvevio.http.HttpClientFactory;

/**
 * Chamadas HTTP pelo HttpClient compartilhado. Devolvem o corpo da resposta; uma resposta fora de
 * 2xx lança IOException. A tag identifica quem chama no log.
 */
public class HttpUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

	public static String executePostAndGetContent(String tag, String url) throws IOException, InterruptedException {
		// A POST with no body and no headers or key.
		return executar(tag, HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()));
	}

	public static String executeGet(String tag, String url, String apiKey) throws IOException, InterruptedException {
		// A GET also carries the JSON Content-Type header, since it shares comChave.
		return executar(tag, comChave(url, apiKey).GET());
	}

	public static String executePostJson(String tag, String url, String json, String apiKey) throws IOException, InterruptedException {
		return executar(tag, comChave(url, apiKey).POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	public static String executePutJson(String tag, String url, String json, String apiKey) throws IOException, InterruptedException {
		return executar(tag, comChave(url, apiKey).PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	private static HttpRequest.Builder comChave(String url, String apiKey) {
		// URI.create throws IllegalArgumentException for a malformed url before anything is sent.
		return HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json")
				.header("Authorization", apiKey);
	}

	private static String executar(String tag, HttpRequest.Builder builder) throws IOException, InterruptedException {
		// When the timeout runs out, send throws HttpTimeoutException, which is an IOException.
		HttpRequest request = builder.timeout(Duration.ofSeconds(60)).build();
		HttpResponse<String> response = HttpClientFactory.getHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		logger.info("[{}] {} {} -> HTTP {}", tag, request.method(), request.uri(), response.statusCode());
		// Integer division keeps only the first digit: 204 / 100 = 2 passes, while 301 gives 3 and
		// 404 gives 4, so both throw.
		if (response.statusCode() / 100 != 2) {
			// The body is included so the caller sees the server's error text.
			throw new IOException("[" + tag + "] HTTP " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
