package alvevio;

/** Guarda o WebSocketClient criado pelo Main, para quem precisa responder ao servidor. */
public class WebSocketClientHolder {

	private static volatile WebSocketClient instance;

	public static void setInstance(WebSocketClient client) {
		instance = client;
	}

	public static WebSocketClient getInstance() {
		return instance;
	}
}
