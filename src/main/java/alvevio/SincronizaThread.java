package alvevio;

import java.io.IOException;
import java.sql.SQLException;

/** SKELETON: to be written (issue 3). */
public class SincronizaThread {

	public void run(String arquivo, String comando, String p3, String p4) throws IOException, SQLException {
		throw new UnsupportedOperationException("SKELETON");
	}
}
