package gestorpush;

/** SKELETON: to be written (issue 4). */
public class FirebaseNotificationSender {

	public void enviarNotificacoes(String urlInterno, String urlExterno) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
