package util;

/** SKELETON: to be written (issue 4). */
public class HttpUtil {

	public static String executePostAndGetContent(String tag, String url) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String executeGet(String tag, String url, String apiKey) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String executePostJson(String tag, String url, String json, String apiKey) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String executePutJson(String tag, String url, String json, String apiKey) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
