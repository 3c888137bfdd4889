package kedusftp;

/** SKELETON: to be written (issue 6). */
public class KeduSftp {

	public void downloadFiles() {
		throw new UnsupportedOperationException("SKELETON");
	}
}
