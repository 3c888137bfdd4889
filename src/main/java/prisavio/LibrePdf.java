/*
 * Converts ODT contract files to PDF by running the soffice command in headless mode, with folders
 * derived from monitmen's pasta_leitura. Libre2Pdf converts one matricula's file and renames the
 * output to Contrato_<matricula>.pdf. PrisaVio converts every .odt in the folder and deletes each
 * source once its conversion exits with 0. Conversions run one at a time, and each method waits
 * for its process to finish.
 */
package prisavio;

import alvevio.ConexaoPropertiesHikari;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrePdf {
	private static final Logger logger = LoggerFactory.getLogger(LibrePdf.class);

	/**
	 * Instance state set by Libre2Pdf; after a call, these fields hold the full source and target
	 * paths.
	 */
	String odtFile = null;
	String pdfFile = null;
	public void Libre2Pdf(String matricula) throws SQLException {
		
		// PRIMEIRO SACA O CAMINHO ONDE ESTÁ O ARQUIVO ODT.
		try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
			Statement stm = connection.createStatement();

			// PRIMEIRO SELECIONA DADOS NA TABELA "MONITMEN".
			String qMonitmen = "SELECT pasta_leitura "
					+ "FROM monitmen "
					+ "WHERE 1";
			
			ResultSet res = stm.executeQuery(qMonitmen);

			if (res.next()) {
				// The whole path is uppercased before the replace, and the segment is matched with
				// literal backslashes, e.g. "c:\app\transf\" becomes "C:\APP\ARQUIVOS\ODTS\".
				odtFile = res.getString("pasta_leitura").toUpperCase().replace("TRANSF\\", "ARQUIVOS\\ODTS\\");
				pdfFile = res.getString("pasta_leitura").toUpperCase().replace("TRANSF\\", "ARQUIVOS\\PDFS\\CONTRATOS\\");
			}
		}
		
		odtFile = odtFile + matricula + ".odt";
		pdfFile = pdfFile + "Contrato_" + matricula + ".pdf";
		
		 // Comando para converter o arquivo odt em pdf
        File destino = new File(pdfFile);
        // The output folder is the parent of the target PDF, so soffice writes next to the final
        // file.
        ProcessBuilder pb = new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf", "--outdir", destino.getParent(), odtFile);

        try {
            Process p = pb.start();
            // Waiting for exit ensures soffice has finished writing before the move.
            p.waitFor();
            // O soffice grava <matricula>.pdf na pasta de destino; renomeia para Contrato_<matricula>.pdf
            Files.move(new File(destino.getParent(), matricula + ".pdf").toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | InterruptedException e) {
        	// Process and move errors are only logged; a failure of the monitmen query still
        	// propagates as SQLException.
        	logger.error("Erro durante a operação: ", e);
        }

	}

	public void PrisaVio() throws SQLException {
		String odtFolderPath = null;
		String pdfFolderPath = null;
		
		// PRIMEIRO SACA O CAMINHO ONDE ESTÁ O ARQUIVO ODT.
		try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
			Statement stm = connection.createStatement();

			// PRIMEIRO SELECIONA DADOS NA TABELA "MONITMEN".
			String qMonitmen = "SELECT pasta_leitura "
					+ "FROM monitmen "
					+ "WHERE 1";
			
			ResultSet res = stm.executeQuery(qMonitmen);

			if (res.next()) {
				odtFolderPath = res.getString("pasta_leitura").toUpperCase().replace("TRANSF\\", "ARQUIVOS\\ODTS\\");
				pdfFolderPath = res.getString("pasta_leitura").toUpperCase().replace("TRANSF\\", "ARQUIVOS\\PDFS\\CONTRATOS\\");
			}
		}
		
		File odtFolder = new File(odtFolderPath);
		
		// When the folder is missing or is not a directory, only a message is printed and nothing
		// is converted.
		if(odtFolder.exists() && odtFolder.isDirectory()) {
			// The extension match ignores case, so ".ODT" files are included.
			File [] odtFiles = odtFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".odt"));
			
			if(odtFiles != null) {
				for(File odtFile : odtFiles) {
					String pdfFileName = pdfFolderPath;
					
					try {
						// Each file gets its own soffice process, written directly into the
						// contracts PDF folder under soffice's default output name.
						Process process = new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf", "--outdir", pdfFileName, odtFile.getAbsolutePath()).start();
			            int saida = process.waitFor();
			            System.out.println("soffice --headless --convert-to pdf --outdir " + pdfFileName + " " + odtFile.getAbsolutePath());
			            
			            // Deletion comes after soffice has exited, and only when it exited with 0;
			            // otherwise the ODT stays for a new attempt.
			            if(saida == 0 && odtFile.delete()) {
			            	System.out.println(odtFile.getName() + " foi deletado!");
			            }
		        	} catch (IOException | InterruptedException e) {
		        		logger.error("Erro durante a operação: ", e);
		        	}
				}
			}
		} else {
			System.err.println("Não encontrou o arquivo ODT.");
		}
	}
}
