/*
 * Loads and removes imprenda rows from text files whose lines hold fields separated by "},{".
 * salvarImpRenda reads each line and looks up the row by matricula, ano and cpf_cnpj_resp, then
 * either queues an update by id or runs an insert. deletarImpRenda reads key lines and deletes the
 * matching rows. Each method opens its own reader and pooled connection. The input file is deleted
 * at the end only when no database or read failure was flagged, so a file that failed stays for a
 * later run.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpRenda implements AutoCloseable {
	
	/**
	 * Quoted so the braces match literally instead of being read as regex syntax. With the limit
	 * -1 used by split, trailing empty fields are kept, so "a},{b},{" gives three fields, the last
	 * one empty.
	 */
	private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
	
	final static Logger logger = LoggerFactory.getLogger(ImpRenda.class);
	
	/**
	 * Only logs. Each method opens and closes its own reader, connection and statements, so
	 * closing an instance releases nothing.
	 */
	@Override
	public void close() {
		logger.info("Recursos liberados em ImpRenda.");
	}
	
	/**
	 * Rows are counted across updates and inserts together; every 118 rows the queued updates
	 * run. Inserts run at once, so the lookup of a later line with the same key finds the row.
	 */
	private static final int BATCH_SIZE = 118;
	
	/**
	 * Expects 34 fields per line: recnum, matricula and ano as integers, then cpf_cnpj_resp and 30
	 * text fields ending with the twelve months and total. A line with fewer fields or a
	 * non-numeric integer is logged and skipped without setting falhou, so it does not keep the
	 * file.
	 */
	public void salvarImpRenda(String FILENAME) throws IOException {
		
		logger.info("Iniciando salvarImpRenda");
		int atualizados = 0;
		int novos = 0;
		int count = 0;
		String[] campos = null;
		// Declared outside the loop so the finally blocks can reach it; it holds the last
		// ResultSet opened.
		ResultSet res = null;
		boolean falhou = false;
		
		// The two lookup and update statements are prepared once and reused for every line. All
		// resources close in reverse order when the loop ends or fails.
		try (
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				
				Connection connection = ConexaoPropertiesHikari.getConnection();
				
				PreparedStatement selectStmt = connection.prepareStatement(
						"SELECT * FROM imprenda " + "WHERE matricula=? AND ano=? AND cpf_cnpj_resp=?");
				
				PreparedStatement updateStmt = connection.prepareStatement(
						"UPDATE imprenda SET " + "recnum=?, " + "razao_social=?, " + "cnpj=?, " + "endereco=?, "
								+ "bairro=?, " + "cidade=?, " + "uf=? ," + "cep=?, " + "telefones_empr=?, "
								+ "lotacao=?, " + "nome_aluno=?, " + "endereco_aluno=?, " + "bairro_aluno=?, "
								+ "cidade_aluno=?, " + "uf_aluno=?, " + "cep_aluno=?, " + "nome_resp=?, "
								+ "telefones=?, " + "janeiro=?, " + "fevereiro=?, " + "marco=?, " + "abril=?, "
								+ "maio=?, " + "junho=?, " + "julho=?, " + "agosto=?, " + "setembro=?, "
								+ "outubro=?, " + "novembro=?, " + "dezembro=?, " + "total=? " + "WHERE id=?");
				
				PreparedStatement insertStmt = connection.prepareStatement(
						"INSERT INTO imprenda (recnum,matricula,ano,cpf_cnpj_resp,razao_social,cnpj,endereco,bairro,cidade,uf,cep,telefones_empr,lotacao,nome_aluno,endereco_aluno,bairro_aluno,cidade_aluno,uf_aluno,cep_aluno,nome_resp,telefones,janeiro,fevereiro,marco,abril,maio,junho,julho,agosto,setembro,outubro,novembro,dezembro,total)"
								+ " VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?)");) {
			
			String linha;
			while ((linha = reader.readLine()) != null) {
				
				try {
					
					// extraindo os campos da linha
					campos = SEPARADOR_CAMPOS.split(linha, -1);
					
					// Parsing comes before any query, so a bad number skips the line before the
					// lookup runs.
					var recnum = Integer.parseInt(campos[0]);
					var matricula = Integer.parseInt(campos[1]);
					var ano = Integer.parseInt(campos[2]);
					String cpf_cnpj_resp = campos[3];
					String razao_social = campos[4];
					String cnpj = campos[5];
					String endereco = campos[6];
					String bairro = campos[7];
					String cidade = campos[8];
					String uf = campos[9];
					String cep = campos[10];
					String telefones_empr = campos[11];
					String lotacao = campos[12];
					String nome_aluno = campos[13];
					String endereco_aluno = campos[14];
					String bairro_aluno = campos[15];
					String cidade_aluno = campos[16];
					String uf_aluno = campos[17];
					String cep_aluno = campos[18];
					String nome_resp = campos[19];
					String telefones = campos[20];
					String janeiro = campos[21];
					String fevereiro = campos[22];
					String marco = campos[23];
					String abril = campos[24];
					String maio = campos[25];
					String junho = campos[26];
					String julho = campos[27];
					String agosto = campos[28];
					String setembro = campos[29];
					String outubro = campos[30];
					String novembro = campos[31];
					String dezembro = campos[32];
					String total = campos[33];
					
					// These three values are the key that decides between update and insert. They
					// are not in the update's SET list, so an update never changes them.
					selectStmt.setInt(1, matricula); // matricula
					selectStmt.setInt(2, ano); // ano
					selectStmt.setString(3, cpf_cnpj_resp); // cpf_cnpj_resp
					
					try {
						
						res = selectStmt.executeQuery();
						
						if (res.next()) {
							
							ResultSetMetaData metaData = res.getMetaData();
							
							StringBuilder result = new StringBuilder();
							// começa depois do id
							for (int i = 2; i <= metaData.getColumnCount(); i++) {
								result.append(res.getString(i)).append("},{");
							}
							if (result.toString().equals(linha))
								continue;
							// atualiza grande
							updateStmt.setInt(1, recnum);
							updateStmt.setString(2, razao_social);
							updateStmt.setString(3, cnpj);
							updateStmt.setString(4, endereco);
							updateStmt.setString(5, bairro);
							updateStmt.setString(6, cidade);
							updateStmt.setString(7, uf);
							updateStmt.setString(8, cep);
							updateStmt.setString(9, telefones_empr);
							updateStmt.setString(10, lotacao);
							updateStmt.setString(11, nome_aluno);
							updateStmt.setString(12, endereco_aluno);
							updateStmt.setString(13, bairro_aluno);
							updateStmt.setString(14, cidade_aluno);
							updateStmt.setString(15, uf_aluno);
							updateStmt.setString(16, cep_aluno);
							updateStmt.setString(17, nome_resp);
							updateStmt.setString(18, telefones);
							updateStmt.setString(19, janeiro);
							updateStmt.setString(20, fevereiro);
							updateStmt.setString(21, marco);
							updateStmt.setString(22, abril);
							updateStmt.setString(23, maio);
							updateStmt.setString(24, junho);
							updateStmt.setString(25, julho);
							updateStmt.setString(26, agosto);
							updateStmt.setString(27, setembro);
							updateStmt.setString(28, outubro);
							updateStmt.setString(29, novembro);
							updateStmt.setString(30, dezembro);
							updateStmt.setString(31, total);
							// The id read from column 1 of the lookup points the update at the
							// exact row that was found.
							updateStmt.setInt(32, res.getInt(1)); // where id
							
							// Queued, not run: until the next batch execution, the table still
							// holds the old values for this key.
							updateStmt.addBatch();
							atualizados++;
						} else {
							
							// cadastra grande
							insertStmt.setInt(1, recnum);
							insertStmt.setInt(2, matricula);
							insertStmt.setInt(3, ano);
							insertStmt.setString(4, cpf_cnpj_resp);
							insertStmt.setString(5, razao_social);
							insertStmt.setString(6, cnpj);
							insertStmt.setString(7, endereco);
							insertStmt.setString(8, bairro);
							insertStmt.setString(9, cidade);
							insertStmt.setString(10, uf);
							insertStmt.setString(11, cep);
							insertStmt.setString(12, telefones_empr);
							insertStmt.setString(13, lotacao);
							insertStmt.setString(14, nome_aluno);
							insertStmt.setString(15, endereco_aluno);
							insertStmt.setString(16, bairro_aluno);
							insertStmt.setString(17, cidade_aluno);
							insertStmt.setString(18, uf_aluno);
							insertStmt.setString(19, cep_aluno);
							insertStmt.setString(20, nome_resp);
							insertStmt.setString(21, telefones);
							insertStmt.setString(22, janeiro);
							insertStmt.setString(23, fevereiro);
							insertStmt.setString(24, marco);
							insertStmt.setString(25, abril);
							insertStmt.setString(26, maio);
							insertStmt.setString(27, junho);
							insertStmt.setString(28, julho);
							insertStmt.setString(29, agosto);
							insertStmt.setString(30, setembro);
							insertStmt.setString(31, outubro);
							insertStmt.setString(32, novembro);
							insertStmt.setString(33, dezembro);
							insertStmt.setString(34, total);
							
							// novos counts a row once executeUpdate returns. A SQLException here
							// jumps to the catch below, sets falhou and skips count++.
							insertStmt.executeUpdate();
							novos++;
						}
						
						// count rises for both updates and inserts. For example, 250 written rows
						// run the batches at rows 118 and 236, and the last 14 run after the loop.
						count++;
						if (count == BATCH_SIZE) {
							try {
								updateStmt.executeBatch();
								// insertStmt never receives addBatch, so its batch is empty. On
								// failure, count is still reset, falhou is set and reading goes
								// on.
								insertStmt.executeBatch();
							} catch (java.sql.SQLException sqlEx) {
								logger.error("Erro ao executar batch: ", sqlEx);
								falhou = true;
							}
							count = 0;
							logger.info("ImpRenda(s): {} atualizados, {} novos", atualizados, novos);
						}
						
					} catch (java.sql.SQLException sqlEx) {
						// A failed lookup or write affects only this line; the next line is still
						// read, but falhou keeps the file.
						logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
						falhou = true;
					} finally {
						// Closed here for each line; the outer finally closes the last one again.
						if (res != null) {
							try {
								res.close();
							} catch (java.sql.SQLException sqlEx) {
								logger.error("Erro ao fechar ResultSet: ", sqlEx);
							}
						}
					}
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					logger.error("Erro ao processar linha: {} - {}", linha, exception);
				}
			}
			
			// Executar lotes finais restantes
			if (count > 0) {
				try {
					updateStmt.executeBatch();
					insertStmt.executeBatch();
					logger.info("ImpRenda(s): {} atualizados, {} novos", atualizados, novos);
				} catch (java.sql.SQLException sqlEx) {
					logger.error("Erro ao executar lotes finais: ", sqlEx);
					falhou = true;
				}
			}
			
		} catch (IOException | java.sql.SQLException ex) {
			logger.error("Erro durante a operação de salvarImpRenda: ", ex);
			falhou = true;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (java.sql.SQLException sqlEx) {
					logger.error("Erro ao fechar res: ", sqlEx);
				}
			}
			// Com falha no banco ou na leitura o arquivo fica, para nova tentativa
			File fileTxt = new File(FILENAME);
			// A delete() that returns false only skips the log message.
			if (!falhou && fileTxt.delete()) {
				logger.info("{} foi deletado!", fileTxt.getName());
			}
			
			campos = null;
			
			logger.info("{} Registro(s) cadastrado(s)", novos);
			logger.info("{} Registro(s) atualizado(s)", atualizados);
			logger.info("Finalizando salvarImpRenda");
		}
	}
	
	/**
	 * Each line holds matricula, ano and cpf_cnpj_resp. A matching row is looked up first and then
	 * deleted with the same three values, so a key absent from the table is skipped without
	 * notice.
	 */
	public void deletarImpRenda(String FILENAME) throws IOException {
		
		int deletados = 0;
		String[] campos = null;
		boolean falhou = false;
		
		try (
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				
		) {
			
			String linha;
			
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
				
				// Prepared once for all lines, while the DELETE is prepared again for each match
				// and closed by its own try block.
				PreparedStatement stm = connection.prepareStatement(
						"SELECT matricula from imprenda WHERE  matricula = ? AND ano = ? AND cpf_cnpj_resp = ?");
				
				// A malformed line is not caught here: the exception leaves the method, the
				// remaining lines are not read and the file is not deleted. A SQLException from
				// the lookup ends the loop through the outer catch, and the file stays.
				while ((linha = reader.readLine()) != null) {
					
					// extraindo os campos da linha
					campos = SEPARADOR_CAMPOS.split(linha, -1);
					
					// converter string para int
					var matricula = Integer.parseInt(campos[0]);
					var ano = Integer.parseInt(campos[1]);
					var cpf_cnpj_resp = campos[2];
					
					stm.setInt(1, matricula);
					stm.setInt(2, ano);
					stm.setString(3, cpf_cnpj_resp);
					
					ResultSet res = stm.executeQuery();
					
					// se encontrar registro deleta registro
					if (res.next()) {
						String queryDelete = "DELETE from imprenda WHERE  matricula = ? AND ano = ? AND cpf_cnpj_resp = ?";
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
							
							pstmt.setInt(1, matricula);
							pstmt.setInt(2, ano);
							pstmt.setString(3, cpf_cnpj_resp);
							pstmt.execute();
							// Counts deletions that ran without error; a failing delete is logged,
							// the next line is processed and the file stays.
							deletados++;
							logger.info(" Matrícula:" + matricula + " Ano:" + ano + " Resp:" + cpf_cnpj_resp
									+ " excluída");
							pstmt.close();
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
						
					}
				}
				
				connection.close();
				
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				falhou = true;
			}
			
		}
		
		// Not reached when reading the file throws IOException, which propagates to the caller.
		File fileTxt = new File(FILENAME);
		
		// deletando o arquivo txt; com falha no banco o arquivo fica, para nova tentativa
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}
}
