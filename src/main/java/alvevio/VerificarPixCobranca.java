package alvevio;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/** Pede ao sistema web (url_local) que confira as cobranças Pix com os pagamentos consultados. */
public class VerificarPixCobranca implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(VerificarPixCobranca.class);

	public void enviar(String urlLocal) throws IOException, InterruptedException {
		String resposta = HttpUtil.executePostAndGetContent("VerificarPixCobranca", urlLocal + "/pixController.php?action=verificarCobrancas");
		logger.info("VerificarPixCobranca: {}", resposta);
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em VerificarPixCobranca.");
	}
}
