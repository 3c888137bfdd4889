/*
 * Applies a text file of itemempr records to the database: salvarItemEmpr updates or inserts each
 * record, and deletarItemEmpr deletes the rows that match. Both methods open a pooled connection
 * from ConexaoPropertiesHikari, read the file line by line as ISO-8859-1, split each line on the
 * literal "},{", skip lines that fail to parse, and match rows on the pair cod_emprestimo and
 * cod_tombo. Each method deletes the file at the end only if no failure was flagged. The class has
 * no instance fields, and close() only logs, which lets an instance be used in try-with-resources.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class ItemEmpr implements AutoCloseable{
	 /**
	  * Pattern.quote makes the braces and the comma literal, so lines split on the exact
	  * three-character sequence.
	  */
	 private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
	 static final org.slf4j.Logger logger = LoggerFactory.getLogger(ItemEmpr.class);
	 /**
	  * Counts the lines that reached the database since the last flush, whether they became
	  * updates or inserts.
	  */
	 private static final int BATCH_SIZE = 118; // Define o tamanho do batch
	/**
	 * For each line, a row found by cod_emprestimo and cod_tombo gets a queued update, and a
	 * missing row gets an immediate insert. Queued updates are flushed every BATCH_SIZE lines and
	 * once more after the loop.
	 */
	public void salvarItemEmpr(String FILENAME) throws IOException {
		logger.info("Iniciando salvarItemEmpr");
      
	    int atualizados = 0;
	    int novos = 0;
	    int count = 0; // Contador dentro do loop
	    String linha = null;
       String[] campos = null;
       // Holds the current line's result set; it is closed at the end of each iteration.
       ResultSet res = null;
       // Set by any SQL or I/O failure; it alone decides whether the file is deleted.
       boolean falhou = false;
       // The reader, the connection and the three statements are closed in reverse order when the
       // block exits, including after the early return in the catch.
       try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
               Connection connection = ConexaoPropertiesHikari.getConnection();
            	    // Criar PreparedStatements para consulta, atualização e inserção
           PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM itemempr WHERE cod_emprestimo=? AND cod_tombo=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE itemempr SET recnum=?, cod_emprestimo=?, cod_tombo=?, data_emprestimo=?, data_limite=?, renovacao=?, data_devolucao=?,  multa_aplicada=?, status=?, usr_devolucao=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO itemempr (recnum, cod_emprestimo, cod_tombo, data_emprestimo, data_limite, renovacao, data_devolucao,  multa_aplicada, status, usr_devolucao) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            	   
        	   
        	   
        	   
        	   
        	   
        	   while ((linha = reader.readLine()) != null) {
        		    
            	   int recnum;
            	    int cod_emprestimo;
            	    int cod_tombo;
            	    String data_emprestimo;
            	    String data_limite;
            	    int renovacao;
            	    String data_devolucao;
            	    String multa_aplicada;
            	    String status;
            	    int usr_devolucao;

            	    try {
            	        // A limit of -1 keeps trailing empty fields, so "…},{" still yields an
            	        // empty tenth field. A line with fewer than ten fields throws
            	        // ArrayIndexOutOfBoundsException, and so does a non-numeric value in field
            	        // 0, 1, 2, 5 or 9.
            	        campos = SEPARADOR_CAMPOS.split(linha, -1);
            	        recnum = Integer.parseInt(campos[0]);
            	        cod_emprestimo = Integer.parseInt(campos[1]);
            	        cod_tombo = Integer.parseInt(campos[2]);
            	        data_emprestimo = campos[3];
            	        data_limite = campos[4];
            	        renovacao = Integer.parseInt(campos[5]);
            	        data_devolucao = campos[6];
            	        multa_aplicada = campos[7];
            	        status = campos[8];
            	        usr_devolucao = Integer.parseInt(campos[9]);
            	    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            	        // A bad line is logged and skipped; it does not set falhou, so the file
            	        // can still be deleted.
            	        logger.error("Erro ao processar linha: {} - {}", linha, exception);
            	        continue; // Pular linha em caso de erro
            	    }

            	    // Only the pair cod_emprestimo and cod_tombo identifies a row; recnum is
            	    // simply overwritten.
            	    selectStmt.setInt(1, cod_emprestimo);
            	    selectStmt.setInt(2, cod_tombo);


            	    try {
            	        res = selectStmt.executeQuery();

            	        // A match leads to an update of the existing row. Because SELECT * is
            	        // used, column 1 must be the table's id column.
            	        if (res.next()) {
            	            // Atualiza o registro
            	            updateStmt.setInt(1, recnum);
            	            updateStmt.setInt(2, cod_emprestimo);
            	            updateStmt.setInt(3, cod_tombo);

            	            // Ten spaces, the text "null" and an empty string all become SQL NULL.
            	            // Any other text is sent as given, without trimming.
            	            if (!data_emprestimo.equals("          ") && !data_emprestimo.equals("null") && !data_emprestimo.isEmpty()) {
            	                updateStmt.setString(4, data_emprestimo);
            	            } else {
            	                updateStmt.setNull(4, Types.DATE);
            	            }

            	            if (!data_limite.equals("          ") && !data_limite.equals("null") && !data_limite.isEmpty()) {
            	                updateStmt.setString(5, data_limite);
            	            } else {
            	                updateStmt.setNull(5, Types.DATE);
            	            }

            	            updateStmt.setInt(6, renovacao);

            	            if (!data_devolucao.equals("          ") && !data_devolucao.equals("null") && !data_devolucao.isEmpty()) {
            	                updateStmt.setString(7, data_devolucao);
            	            } else {
            	                updateStmt.setNull(7, Types.DATE);
            	            }

            	            // The fine and status values are passed through as raw strings.
            	            updateStmt.setString(8, multa_aplicada);
            	            updateStmt.setString(9, status);
            	            updateStmt.setInt(10, usr_devolucao);
            	            updateStmt.setInt(11, res.getInt(1)); // ID do registro existente
            	            updateStmt.addBatch();
            	            // The atualizados counter grows when a row is queued, not when its
            	            // batch executes.
            	            atualizados++;
            	        } else {
            	            // Insere um novo registro
            	            insertStmt.setInt(1, recnum);
            	            insertStmt.setInt(2, cod_emprestimo);
            	            insertStmt.setInt(3, cod_tombo);

            	            if (!data_emprestimo.equals("          ") && !data_emprestimo.equals("null") && !data_emprestimo.isEmpty()) {
            	                insertStmt.setString(4, data_emprestimo);
            	            } else {
            	                insertStmt.setNull(4, Types.DATE);
            	            }

            	            if (!data_limite.equals("          ") && !data_limite.equals("null") && !data_limite.isEmpty()) {
            	                insertStmt.setString(5, data_limite);
            	            } else {
            	                insertStmt.setNull(5, Types.DATE);
            	            }

            	            insertStmt.setInt(6, renovacao);

            	            if (!data_devolucao.equals("          ") && !data_devolucao.equals("null") && !data_devolucao.isEmpty()) {
            	                insertStmt.setString(7, data_devolucao);
            	            } else {
            	                insertStmt.setNull(7, Types.DATE);
            	            }

            	            insertStmt.setString(8, multa_aplicada);
            	            insertStmt.setString(9, status);
            	            insertStmt.setInt(10, usr_devolucao);
            	            // Inserts run at once instead of being queued, so a later line with
            	            // the same pair in the same file finds this row and becomes an update.
            	            insertStmt.executeUpdate();
            	            novos++;
            	        }

            	        // Executar lotes
            	        if (++count == BATCH_SIZE) {
            	            // With 118 lines of which 100 were updates, this flush sends the 100
            	            // queued updates.
            	            try {
            	                // Updates run before inserts in each flush. A failed batch is
            	                // logged and the loop continues, and the counters are not
            	                // corrected; the file stays for a new run.
            	                updateStmt.executeBatch();
            	                insertStmt.executeBatch();
            	            } catch (SQLException sqlEx) {
            	                 logger.error("Erro ao executar batch: ", sqlEx);
            	                 falhou = true;
            	            }
            	            // The counter is reset even when the flush failed, so the failed rows
            	            // are not tried again in this run.
            	            count = 0;
            	             	            
            	            // The totals logged here are running counts for the whole file so far.
            	            logger.info("ItemEmpr(s): {} atualizados, {} novos", atualizados, novos);
            	        }
            	    } catch (SQLException sqlEx) {
            	        // A query or insert error on one line is logged and flagged, and the loop
            	        // moves on to the next line.
            	        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
            	        falhou = true;
            	    } finally {
            	        // Closing per iteration keeps a single result set open at a time on the
            	        // reused select statement.
            	        if (res != null) {
            	            try {
            	                res.close();
            	            } catch (SQLException sqlEx) {
            	                 logger.error("Erro ao fechar ResultSet: ", sqlEx);
            	            }
            	        }
            	    }
            	}


            // Executar lotes finais
            if (count > 0) {
                // Sends whatever is still queued after the last full group of BATCH_SIZE lines.
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                                    
                    logger.info("ItemEmpr(s): {} atualizados, {} novos", atualizados, novos);

                } catch (SQLException sqlEx) {
                     logger.error("Erro ao executar lotes finais: ", sqlEx);
                     falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
        	 // On an I/O or SQL failure the method logs and returns normally; the finally block
        	 // still runs and keeps the file.
        	 logger.error("Erro durante a operação de salvarItemEmpr: ", ex);
        	 falhou = true;
            return;
        } finally {
        	
        // The result set may already have been closed at the end of its iteration.
        if (res != null) {
        		try {
        			res.close();
        		} catch (SQLException sqlEx) {
        			 logger.error("Erro ao fechar res: ", sqlEx);       		        			 	}
        }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // The file is removed only when nothing was flagged; if delete returns false, nothing
            // is logged and no exception is raised.
            if (!falhou && fileTxt.delete()) {
            	
            	         	       
	   		     logger.info("{} foi deletado!", fileTxt.getName());
            }
                                     			linha = null;
			campos = null;			
			// These totals are logged even after the early return, because the finally block
			// always runs.
			logger.info("{} Registro(s) cadastrado(s)", novos);
        	logger.info("{} Registro(s) atualizado(s)", atualizados); 
        	logger.info("Finalizando salvarItemEmpr");

        }
    }
	
	/**
	 * Deletes itemempr rows matching cod_emprestimo and cod_tombo, taken from positions 1 and 2 of
	 * each line. Only SQLException is caught; an IOException reaches the caller after the finally
	 * block has deleted the file. After an SQL failure the file stays.
	 */
	public void deletarItemEmpr(String FILENAME) throws IOException {
		int deletados = 0;
		boolean falhou = false;
         String[] campos = null;
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
         	    Connection connection = ConexaoPropertiesHikari.getConnection();
              Statement stm = connection.createStatement()) {
         	   
      	    // These values are overwritten for every line that parses; a line that fails to parse
      	    // skips to the next one before they are used.
      	    int cod_emprestimo = 0;
      	    int cod_tombo = 0;  
      	    
      	  String linha;
      	    while ((linha = reader.readLine()) != null) {
          	      	    
                try {
                    // Only fields 1 and 2 are read, so a line needs at least three fields.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    cod_emprestimo = Integer.parseInt(campos[1]);
          	        cod_tombo = Integer.parseInt(campos[2]);
                   
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                
                     logger.error("Erro ao processar linha: {} - {}", linha, exception);
                     continue;
                   
                }


				// The delete runs only when this existence check finds a row.
				String cmd = "SELECT cod_emprestimo from itemempr WHERE  cod_emprestimo = " + cod_emprestimo +
			    		" and cod_tombo = " + cod_tombo;

			    // An SQLException here is not caught inside the loop, so it stops processing at
			    // this line, keeps the file and skips the remaining lines.
			    ResultSet res = stm.executeQuery(cmd);

			    if (res.next()) {
			        // Deletes every row with this pair, not just the first one found.
			        String queryDelete = "DELETE from itemempr WHERE  cod_emprestimo = " + cod_emprestimo +
			    			" and cod_tombo = " + cod_tombo;
			        System.out.println(queryDelete);

			        // A failed delete is printed and flagged, and the loop goes on to the next
			        // line.
			        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
			            System.out.println(pstmt);

			            pstmt.executeUpdate();
			            // deletados counts executed deletes and is printed in the finally block.
			            deletados = deletados + 1;
			            
			               	       
					   		     logger.info("ItemEmpr excluído: {}", deletados );

			            pstmt.close();
			        } catch (SQLException e) {
			        System.out.println(e + " cod_emprestimo:" + cod_emprestimo );
			        falhou = true;
			         
			        }
			    } 
      	    }
         } catch (SQLException ex) {
          logger.error("Erro durante a operação de deleteDefalt: ", ex);
          falhou = true;
          return;
      } finally {
          // Com falha no banco o arquivo fica, para nova tentativa
          File fileTxt = new File(FILENAME);
          // After any flagged failure the whole file stays, including the lines that were already
          // deleted, so they are checked again on the next run.
          if (!falhou && fileTxt.delete()) {
          logger.info("{} foi deletado!", fileTxt.getName());
          }
          // The count is printed even after the early return from the catch.
          System.out.println(deletados + " Registro excluído");
      }
	}
	
	 /**
	  * Only logs; there are no resources in the instance to release.
	  */
	 @Override
	 public void close() {
	        // Logger info para indicar a liberação dos recursos
	        logger.info("Recursos liberados em itemEmpr.");

	       }
	
	}
