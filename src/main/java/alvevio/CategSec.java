/*
 * Loads category-section rows from a text file into the categsec table, and removes the rows
 * listed in another file. Each line holds fields split on the literal "},{". salvarCategSec
 * matches a line to a row by cod_secao plus cod_categoria, then either queues an update or inserts
 * at once, and flushes the queued updates every 118 lines and again at the end. deletarCategSec
 * deletes each listed pair that exists. Both methods parse into the same instance fields, and each
 * deletes its input file only when no failure was flagged.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategSec implements AutoCloseable {
    /**
     * The pattern is quoted so that the braces and comma match literally; for example
     * "7},{3},{12},{BEBIDAS},{S" splits into 7, 3, 12, BEBIDAS and S.
     */
    private static final Pattern SEPARADOR_CAMPOS=Pattern.compile(Pattern.quote("},{")); // Padrão constante
    private static final Logger logger =LoggerFactory.getLogger(CategSec.class);
    /**
     * These fields hold the line being parsed. Both methods overwrite them line by line, so they
     * carry no meaning between calls.
     */
    private int recnum;
    private int cod_secao;
    private int cod_categoria;
    private String descricao;
    private String alterado;
    /**
     * Reads the file as ISO-8859-1 and handles each line through parse, then select, then update
     * or insert. Lines that fail to parse are logged and skipped without marking a failure. Any
     * SQLException from a select or insert, a failed flush, or an error opening the file or
     * connection sets falhou and keeps the file.
     */
    public void salvarCategSec(String FILENAME) throws IOException {
    logger.info("Iniciando salvarCateg");
    int atualizados=0;
    int nvcad=0;
    int count =0;
    // This is the number of lines that reach the database step between two flushes of the update
    // batch.
    int batchsize=118;
    String linha=null;
    String[] campos = null;
    ResultSet res = null;
    // This single flag decides whether the input file is deleted in the finally block.
    boolean falhou = false;
    try (BufferedReader reader=new BufferedReader(
        new InputStreamReader(new FileInputStream(FILENAME),java.nio.charset.StandardCharsets.ISO_8859_1));
        Connection connection=ConexaoPropertiesHikari.getConnection();
        PreparedStatement selectStmtCategSec=connection.prepareStatement(
            "SELECT id from categsec WHERE cod_secao=? AND cod_categoria=?"
        );
        PreparedStatement updateStmtCategSec=connection.prepareStatement(
         "UPDATE categsec SET "
        +"recnum=? , "
        +"cod_secao=?, "
        +"cod_categoria=? , "
        +"descricao=? , "
        +"alterado=? "
        +"WHERE id=?");
        PreparedStatement insertStmtCategSec = connection.prepareStatement(
         "INSERT INTO categsec ( "
        +"recnum, "
        +"cod_secao, "
        +"cod_categoria, "
        +"descricao , "
        +"alterado) "
        +"VALUES (?, ?, ?, ?, ?)")) {
        while ((linha = reader.readLine()) != null) {
          try{
            // The limit of -1 keeps trailing empty fields, so "1},{2},{3},{X},{" gives five fields
            // with an empty alterado instead of four fields and an index error. Fields past index
            // 4 are ignored.
            campos = SEPARADOR_CAMPOS.split(linha, -1);
            recnum = Integer.parseInt(campos[0]);           
            cod_secao = Integer.parseInt(campos[1]);
            cod_categoria = Integer.parseInt(campos[2]);
            descricao = campos[3];
            alterado = campos[4];
          }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
            // A skipped line neither increments count nor sets falhou, so the file can still be
            // deleted afterwards.
            logger.error("Erro ao processar linha: {} - {}",linha,exception);
            continue;
          }
          selectStmtCategSec.setInt(1,cod_secao);
          selectStmtCategSec.setInt(2,cod_categoria);
          try {
            // The pair cod_secao and cod_categoria picks the row. If it is found, that row is
            // updated by its id; if not, a new row is inserted at once, so a pair repeated later
            // in the file is found.
            res = selectStmtCategSec.executeQuery();
            if (res.next()) {
              updateStmtCategSec.setInt(1,recnum);
              updateStmtCategSec.setInt(2,cod_secao);
              updateStmtCategSec.setInt(3,cod_categoria);
              updateStmtCategSec.setString(4,descricao);
              updateStmtCategSec.setString(5,alterado);
              // The id returned by the select is the update key. cod_secao and cod_categoria are
              // rewritten with the same values they were matched on.
              updateStmtCategSec.setInt(6,res.getInt(1));
              updateStmtCategSec.addBatch();
              atualizados++;
            }else{
              insertStmtCategSec.setInt(1,recnum);
              insertStmtCategSec.setInt(2,cod_secao);
              insertStmtCategSec.setInt(3,cod_categoria);
              insertStmtCategSec.setString(4,descricao);
              insertStmtCategSec.setString(5,alterado);
              insertStmtCategSec.executeUpdate();
              nvcad++;
            }
            // The counter only advances when the select and the update or insert raised no
            // SQLException. For example, 250 such lines flush at 118 and at 236, and the last 14
            // are flushed after the loop.
            if(++count == batchsize) {
              try {
                updateStmtCategSec.executeBatch();
                insertStmtCategSec.executeBatch();
              }catch(SQLException sqlEx){
                logger.error("Erro ao executar batch: ",sqlEx);
                falhou = true;
              }
              // The counter resets even when the flush failed, so loading goes on with the
              // following lines; the file stays for a new run.
              count = 0;
              logger.info("Categ(s): {} atualizados, {} novos",atualizados,nvcad);
            }          
          } catch (SQLException sqlEx) {
            logger.error("Erro ao executar SQL para linha: {} - {}",linha,sqlEx);
            falhou = true;
          }finally{
            if(res != null) {
              try {
                res.close(); 
              } catch (SQLException sqlEx) {
                logger.error("Erro ao fechar ResultSet: ",sqlEx);
              }
            }
          }
        }
        // This flushes whatever is still queued when the line count is not a multiple of 118; when
        // count is 0, nothing is left to send.
        if (count > 0) {
          try {
            updateStmtCategSec.executeBatch();
            insertStmtCategSec.executeBatch();
            logger.info("Categ(s): {} atualizados, {} novos",atualizados,nvcad);
          }catch(SQLException sqlEx){
            logger.error("Erro ao executar lotes finais: ",sqlEx);
            falhou = true;
          }
        } 
    } catch (IOException | SQLException ex) {
      logger.error("Erro durante a operação de salvarCateg: ",ex);
      falhou = true;
    }finally{
      if(res != null) {
        try {
          res.close();
        } catch (SQLException sqlEx) {
          logger.error("Erro ao fechar res: ",sqlEx);
        }
      }
      // Try-with-resources has closed the reader before this runs, so the file is no longer held
      // open.
      // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
      File fileTxt=new File(FILENAME);
      // delete returns false when the file cannot be removed; in that case nothing is logged and
      // the file stays.
      if(!falhou && fileTxt.delete()){
        logger.info("{} foi deletado!",fileTxt.getName());
      }
      linha = null;
      campos=null;
      logger.info("{} Registro(s) cadastrado(s)",nvcad);
      logger.info("{} Registro(s) atualizado(s)",atualizados);
      logger.info("Finalizando salvarCateg");
    }
 }
  /**
   * Reads the file as ISO-8859-1, takes the first three fields of each line and deletes the
   * categsec rows with that cod_secao and cod_categoria. The query texts are built by
   * concatenating the parsed ints.
   */
  public void deletarCategSec (String FILENAME) throws IOException {
    int deletados=0;
    boolean falhou = false;
    String[] campos = null;
    try (BufferedReader reader=new BufferedReader(
        new InputStreamReader(new FileInputStream(FILENAME),java.nio.charset.StandardCharsets.ISO_8859_1))) {
      try (Connection connection=ConexaoPropertiesHikari.getConnection()) {
        Statement stm = connection.createStatement();
            String linha;
            while ((linha = reader.readLine()) != null) {
              try{
                campos = SEPARADOR_CAMPOS.split(linha, -1);
                recnum=Integer.parseInt(campos[0]);
                cod_secao=Integer.parseInt(campos[1]);
                cod_categoria=Integer.parseInt(campos[2]);
              }catch (ArrayIndexOutOfBoundsException | NumberFormatException exception){
                // Only the fields parsed before the error have been updated, so the values printed
                // here may belong to a previous line.
                logger.info(exception + " cod_secao:"+ cod_secao + " cod_categoria:"+ cod_categoria);
                continue;
              }
              //Exclui o registro somente se ele existir
              String cmd = "SELECT cod_secao from categsec WHERE "
                           + " cod_secao = " + cod_secao
                           + " AND cod_categoria=" + cod_categoria;
              ResultSet res = stm.executeQuery(cmd);
              // The delete runs only when the select finds a row. A pair that is absent is passed
              // over quietly and does not set falhou.
              if (res.next()) {
                String queryDelete=
                 "DELETE from categsec WHERE "
                 +" cod_secao = " + cod_secao
                 +" AND cod_categoria=" + cod_categoria;
                System.out.println(queryDelete);
                try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                  System.out.println(pstmt);
                  pstmt.executeUpdate();
                  deletados++;
                  logger.info("CategSec excluído: {}",deletados);
                  pstmt.close();
                } catch (SQLException e) {
                  System.out.println(e + " cod_secao:"+ cod_secao + " cod_categoria:"+ cod_categoria);
                  falhou = true;
                } 
              } 
            }
            connection.close();
      } catch (SQLException ex) {
        // An SQLException from the connection or a select leaves the loop, so the remaining lines
        // are not processed, and the file is kept.
        System.out.println(ex + " cod_secao:"+ cod_secao + " cod_categoria:"+ cod_categoria);
        falhou = true;
      }
    }
    // This runs only after the reader is closed. If the file cannot be opened, the IOException
    // leaves the method before this point and the file is kept.
    // Com falha no banco o arquivo fica, para nova tentativa
    File fileTxt=new File(FILENAME);
    if(!falhou && fileTxt.delete()){
      logger.info("{} foi deletado!",fileTxt.getName());
    }
    // This prints the count of delete statements that ran, not the number of rows they removed.
    System.out.println(deletados + " Registro excluído");
 }
    /**
     * Closing only writes a log line; the methods open and close their own readers and
     * connections.
     */
    @Override
    public void close() {
      logger.info("Recursos liberados em CategSec.");
    }
}
