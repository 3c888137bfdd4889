/*
 * Downloads the files in a remote SFTP folder into a local folder, skipping subfolders and any
 * name that already exists locally. The settings come from alvevio.properties in the working
 * directory. A blank local folder falls back to the reading folder held by ContextoGlobal. The
 * password property is decrypted with CryptoUtil before connecting. The channel and then the
 * session are disconnected in nested finally blocks, and the number of files fetched in this run
 * is logged at the end.
 */
package kedusftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import alvevio.ContextoGlobal;
import util.CryptoUtil;

/**
 * Baixa da pasta SFTP do parceiro os arquivos que ainda não estão na pasta local. Configuração no
 * alvevio.properties: sftp.host, sftp.port, sftp.user, sftp.key (senha cifrada), sftp.remoto e
 * sftp.local (vazio: monitmen.pasta_leitura).
 */
public class KeduSftp {

	private static final Logger logger = LoggerFactory.getLogger(KeduSftp.class);

	public void downloadFiles() throws Exception {
		Properties props = new Properties();
		// The path is relative to the working directory, so a missing file throws
		// FileNotFoundException before any connection is attempted.
		try (InputStream input = new FileInputStream("alvevio.properties")) {
			props.load(input);
		}
		String local = props.getProperty("sftp.local", "");
		// isBlank also covers a value made only of spaces, so "sftp.local=  " falls back to the
		// reading folder as well.
		if (local.isBlank()) {
			local = ContextoGlobal.getgMonitmen_pasta_leitura();
		}
		// Does nothing when the folder already exists; it makes sure sftp.get has a folder to
		// write into.
		Files.createDirectories(new File(local).toPath());
		String remoto = props.getProperty("sftp.remoto", ".");
		logger.info("Iniciando KeduSftp: {} -> {}", remoto, local);
		// The port defaults to 22, and a non-numeric value throws NumberFormatException here.
		Session session = new JSch().getSession(props.getProperty("sftp.user"), props.getProperty("sftp.host"),
				Integer.parseInt(props.getProperty("sftp.port", "22")));
		// sftp.key must hold the output of CryptoUtil.gerar; a value that cannot be decoded makes
		// decrypt throw IllegalStateException before any network call.
		session.setPassword(CryptoUtil.decrypt(props.getProperty("sftp.key")));
		// Sem known_hosts: a chave do servidor é aceita sem pergunta
		session.setConfig("StrictHostKeyChecking", "no");
		int novos = 0;
		try {
			// A 30000 ms connect timeout for the session; the channel below uses the same limit.
			session.connect(30000);
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(30000);
			try {
				// The listing includes the "." and ".." entries, which are directories and are
				// skipped by the check below.
				for (ChannelSftp.LsEntry entrada : sftp.ls(remoto)) {
					File destino = new File(local, entrada.getFilename());
					// A file is matched by name only, so one that already exists locally is not
					// fetched again even if the remote copy changed.
					if (entrada.getAttrs().isDir() || destino.exists()) {
						continue;
					}
					// The remote path is joined with "/", so the default "." gives paths such as
					// "./name".
					sftp.get(remoto + "/" + entrada.getFilename(), destino.getPath());
					logger.info("Baixado: {}", entrada.getFilename());
					novos++;
				}
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
		logger.info("Finalizando KeduSftp: {} arquivo(s) novo(s)", novos);
	}
}
