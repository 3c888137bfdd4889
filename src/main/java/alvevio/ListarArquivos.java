/*
 * Lists the files in a directory whose names end with a given suffix, oldest modification time
 * first, and creates the directory if it is missing. If the counter is zero the matching files are
 * returned untouched, up to the cap. Otherwise each candidate is claimed by renaming ".sql" to
 * "_ok.sql" or ".ws" to "_ok.ws". Only files whose rename succeeded are returned, and they are
 * returned under their new names.
 */
package alvevio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public class ListarArquivos {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ListarArquivos.class);

    public File[] RetornaListaFilesTerminaLivres(String sCaminho, String sExtensao, AtomicInteger contador) throws IOException {
        // Passing Integer.MAX_VALUE as the cap means the result is limited only by the directory
        // contents.
        return RetornaListaFilesTerminaLivres(sCaminho, sExtensao, contador, Integer.MAX_VALUE);
    }

    public File[] RetornaListaFilesTerminaLivres(String sCaminho, String sExtensao, AtomicInteger contador, int maxArquivos) throws IOException {
        // A zero or negative cap returns an empty array before any filesystem access, so the
        // directory is not created in that case.
        if (maxArquivos <= 0) {
            return new File[0];
        }
        Path diretorio = Paths.get(sCaminho);
        // A missing directory is created along with its parents, so the listing below returns
        // nothing instead of failing. A path that exists but is not a directory is rejected.
        if (!Files.exists(diretorio)) {
            Files.createDirectories(diretorio);
        } else if (!Files.isDirectory(diretorio)) {
            throw new IllegalArgumentException("O caminho fornecido não é um diretório válido: " + sCaminho);
        }
        // Files.list is not recursive. The try-with-resources closes the directory handle that the
        // stream holds open.
        try (Stream<Path> pathStream = Files.list(diretorio)) {
            // The suffix test is case-sensitive and applies to the file name only. Sorting is
            // ascending by modification millis, so the oldest files come first, and unreadable
            // times sort last.
            List<Path> candidatos = pathStream.filter(path -> path.getFileName().toString().endsWith(sExtensao))
                    .sorted(Comparator.comparingLong(this::getLastModifiedTime))
                    .collect(Collectors.toList());
            // The counter is only read here, never changed. Zero selects the plain listing path
            // with no renames.
            if (contador.get() == 0) {
                return candidatos.stream()
                        .limit(maxArquivos)
                        .map(Path::toFile)
                        .toArray(File[]::new);
            }
            List<File> livres = new ArrayList<>(Math.min(maxArquivos, candidatos.size()));
            for (Path path : candidatos) {
                // The cap counts only successful renames, so a file whose rename fails does not
                // use up a slot.
                if (livres.size() >= maxArquivos) {
                    break;
                }
                if (marcarComoLiberado(path)) {
                    // The new name is rebuilt with the same suffix replacements that
                    // marcarComoLiberado uses, so the returned File points at the renamed file.
                    // For example, "lote.sql" becomes "lote_ok.sql".
                    Path liberado = path.resolveSibling(
                            path.getFileName().toString()
                                    .replace(".sql", "_ok.sql")
                                    .replace(".ws", "_ok.ws"));
                    livres.add(liberado.toFile());
                }
            }
            return livres.toArray(new File[0]);
        }
    }

    // Renomeia o arquivo com o sufixo _ok para marcá-lo como liberado
    public static boolean marcarComoLiberado(Path path) {
        // Names ending in neither ".sql" nor ".ws" return false without touching the disk.
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(".sql")) {
            return renomearArquivo(path, fileName.replace(".sql", "_ok.sql"));
        } else if (fileName.endsWith(".ws")) {
            return renomearArquivo(path, fileName.replace(".ws", "_ok.ws"));
        }
        return false;
    }

    private static boolean renomearArquivo(Path origem, String novoNome) {
        Path destino = origem.resolveSibling(novoNome); // Usar resolveSibling para manter no mesmo diretório
        try {
            // Without options, Files.move throws if the destination already exists. That case
            // returns false, so the file is not counted as claimed.
            Files.move(origem, destino);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private long getLastModifiedTime(Path path) {
        try {
            // A failure is logged and not rethrown, so a single unreadable file does not abort the
            // sort.
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            logger.error("Erro ao obter data de modificação: ", e);
            return Long.MAX_VALUE;  // Caso ocorra algum erro, coloca o arquivo no final da lista
        }
    }
}
