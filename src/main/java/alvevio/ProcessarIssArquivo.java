package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessarIssArquivo {

    private static final Logger logger = LoggerFactory.getLogger(ProcessarIssArquivo.class);

    private static final String SQL
            = "INSERT INTO iss_arquivo (nome, arquivo, status) VALUES (?, ?, 'PENDENTE')";

    /**
     * Each line of the input names a file, and each existing file is stored as one iss_arquivo row
     * with status PENDENTE. Only the list file is deleted, and it stays when the database or its
     * reading failed; the listed files stay.
     */
    public static void processarTxt(String caminhoTxt) {

        File txtFile = new File(caminhoTxt);

        // Throws before any database work, and the list file is left in place.
        if (!txtFile.exists() || !txtFile.isFile()) {
            throw new IllegalArgumentException("TXT inválido: " + caminhoTxt);
        }

        int total = 0;
        int sucesso = 0;
        int erro = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(txtFile),
                        StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement ps = connection.prepareStatement(SQL)) {

            String linha;

            // Cada linha do TXT contém o caminho de um arquivo a ser gravado
            while ((linha = reader.readLine()) != null) {
                // total also counts blank lines. With 5 lines holding 1 blank, 1 missing and 3
                // stored, the log shows Total 5, Sucesso 3, Erro 1.
                total++;
                linha = linha.trim();
                if (linha.isEmpty()) continue;
                File file = new File(linha);
                if (!file.exists() || !file.isFile()) {
                    logger.warn("Arquivo não encontrado: {}", linha);
                    erro++;
                    continue;
                }
                // The per-file catch logs the failure and the loop goes on to the next path.
                try (FileInputStream fis = new FileInputStream(file)) {
                    ps.setString(1, file.getName());
                    ps.setBinaryStream(2, fis, file.length());
                    ps.executeUpdate();
                    logger.info("Inserido: {}", file.getName());
                    sucesso++;
                } catch (Exception e) {
                    logger.error("Erro ao inserir arquivo: {}", file.getName(), e);
                    erro++;
                }
            }

            logger.info("Finalizado | Total: {} | Sucesso: {} | Erro: {}",
                    total, sucesso, erro);

        } catch (Exception e) {
            logger.error("Erro ao processar TXT: {}", caminhoTxt, e);
            falhou = true;
        }

        // Com falha no banco ou na leitura a lista fica, para nova tentativa
        if (!falhou && txtFile.delete()) {
            logger.info("{} foi deletado!", txtFile.getName());
        } else {
            logger.warn("Não foi possível deletar {}", txtFile.getName());
        }
    }
}
