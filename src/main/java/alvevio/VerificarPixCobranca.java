package alvevio;

/** SKELETON: to be written (issue 4). */
public class VerificarPixCobranca implements AutoCloseable {

	public void enviar(String urlLocal) {
		throw new UnsupportedOperationException("SKELETON");
	}

	@Override
	public void close() {
	}
}
