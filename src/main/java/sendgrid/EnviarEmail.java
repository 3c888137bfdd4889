package sendgrid;

/** SKELETON: to be written (issue 4). */
public class EnviarEmail {

	public void enviar(String urlLocal) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
