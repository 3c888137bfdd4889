package remoteExecutor;

/** SKELETON: to be written (issue 5). */
public class Server {

	public Server(int porta) {
	}

	public void start() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
