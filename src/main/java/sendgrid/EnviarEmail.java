package sendgrid;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/** Pede ao sistema web (url_local) que envie os e-mails que estão na fila dele. */
public class EnviarEmail {

	private static final Logger logger = LoggerFactory.getLogger(EnviarEmail.class);

	public void enviar(String urlLocal) throws IOException, InterruptedException {
		String resposta = HttpUtil.executePostAndGetContent("EnviarEmail", urlLocal + "/emailController.php?action=enviarEmails");
		logger.info("EnviarEmail: {}", resposta);
	}
}
