/*
 * Loads and removes inscricoes rows from text files whose lines hold fields separated by "},{".
 * salvarInscrNet parses nine fields per line into instance fields, looks up the inscricao and then
 * updates or inserts the row. deletarInscrNet deletes the row for each inscricao listed. Each
 * method opens its own reader and connection. The input file is deleted only when no failure was
 * flagged, so it stays for a later run.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InscrNet implements AutoCloseable {
	
	private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
	
	private static final Logger logger = LoggerFactory.getLogger(InscrNet.class);
	
	@Override
	public void close() {
		logger.info("Recursos liberados em InscrNet.");
	}
	
	/**
	 * Hold the values of the line being processed. Both methods write them, so calls on one
	 * instance share them, and after a failed parse they keep the previous line's values.
	 */
	private int inscricao;
	private int controle;
	private int codigo_escola;
	private int grau_serieN;
	private String turnoN;
	private int ano_matricula;
	private int matricula;
	private int lib_agend_selec;
	private String senha;
	
	/**
	 * Expects nine fields: seven integers plus turnoN and senha. A malformed line is printed to
	 * standard output rather than logged, and it is skipped without setting falhou.
	 */
	public void salvarInscrNet(String FILENAME) throws IOException {
		
		int atualizados = 0;
		int novos = 0;
		String[] campos = null;
		boolean falhou = false;
		
		try (
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				
				Connection connection = ConexaoPropertiesHikari.getConnection();
				Statement stm = connection.createStatement();
				
		) {
			
			String linha;
			while ((linha = reader.readLine()) != null) {
				
				try {
					
					// extraindo os campos da linha
					campos = SEPARADOR_CAMPOS.split(linha, -1);
					// converter string para int
					inscricao = Integer.parseInt(campos[0]);
					controle = Integer.parseInt(campos[1]);
					codigo_escola = Integer.parseInt(campos[2]);
					grau_serieN = Integer.parseInt(campos[3]);
					turnoN = campos[4];
					ano_matricula = Integer.parseInt(campos[5]);
					matricula = Integer.parseInt(campos[6]);
					lib_agend_selec = Integer.parseInt(campos[7]);
					senha = campos[8];
					
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
					// If the first field fails to parse, inscricao still holds the previous line's
					// value (0 on the first line), so that number is printed.
					System.out.println(exception + " Inscrição:" + inscricao);
					continue;
				}
				
				// inscricao is an int, so the concatenated text holds only digits. The same
				// Statement is reused for every line.
				String cmd = "SELECT inscricao from inscricoes WHERE  inscricao = '" + inscricao + "'";
				
				// A SQLException from this lookup is not caught per line: it ends the loop through
				// the outer catch and keeps the file.
				try (ResultSet res = stm.executeQuery(cmd)) {
					
					if (res.next()) {
						
						String queryUpdate =
						        "UPDATE inscricoes SET inscricao=?, controle=?, codigo_escola=?, grau_serieN=?, turnoN=?, "
						                + "ano_matricula=?, matricula=?, lib_agend_selec=?, senha=? WHERE  inscricao = '"
						                + inscricao + "'";
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
							
							pstmt.setInt(1, inscricao);
							pstmt.setInt(2, controle);
							pstmt.setInt(3, codigo_escola);
							pstmt.setInt(4, grau_serieN);
							pstmt.setString(5, turnoN);
							pstmt.setInt(6, ano_matricula);
							pstmt.setInt(7, matricula);
							pstmt.setInt(8, lib_agend_selec);
							
							// An empty senha or one of eight spaces is stored as an empty string.
							// For example, "        " becomes "", while "abc" is stored as given.
							if (null != senha && !senha.equals("        ") && !senha.isEmpty()) {
								pstmt.setString(9, senha);
							} else {
								pstmt.setString(9, "");
							}

							// A failed update or insert is logged and sets falhou, and the loop
							// continues with the next line.
							pstmt.executeUpdate();
							atualizados++;
							logger.info("InscrNet(s) atualizado(s): {}", atualizados);
							
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					} else {
						
						String queryInsert =
						        "INSERT INTO inscricoes (inscricao, controle, codigo_escola, grau_serieN, turnoN, "
						                + "ano_matricula, matricula, lib_agend_selec, senha) VALUES (?,?,?,?,?,?,?,?,?)";
						
						try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
							
							pstmt.setInt(1, inscricao);
							pstmt.setInt(2, controle);
							pstmt.setInt(3, codigo_escola);
							pstmt.setInt(4, grau_serieN);
							pstmt.setString(5, turnoN);
							pstmt.setInt(6, ano_matricula);
							pstmt.setInt(7, matricula);
							pstmt.setInt(8, lib_agend_selec);
							
							if (null != senha && !senha.equals("        ") && !senha.isEmpty()) {
								pstmt.setString(9, senha);
							} else {
								pstmt.setString(9, "");
							}

							pstmt.execute();
							novos++;
							logger.info("InscrNet(s) cadastrado(s): {}", novos);
							
						} catch (SQLException e) {
							logger.error("Erro durante a operação: ", e);
							falhou = true;
						}
					}
				}
				
			}
			
			connection.close();
			
		} catch (SQLException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		} catch (IOException ex) {
			logger.error("Erro: ", ex);
			falhou = true;
		}
		
		// Com falha no banco ou na leitura o arquivo fica, para nova tentativa
		File fileTxt = new File(FILENAME);
		
		// A read error is caught above, so this check is reached after one too, with falhou
		// keeping the file.
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
		
		logger.info("{} Registro(s) cadastrado(s)", novos);
		logger.info("{} Registro(s) atualizado(s)", atualizados);
	}
	
	/**
	 * Only the first two fields are parsed, and controle is checked as a number but not used in
	 * the query. A malformed line throws out of the method, so later lines are not read and the
	 * file stays.
	 */
	public void deletarInscrNet(String FILENAME) throws IOException {
		
		int deletados = 0;
		String[] campos = null;
		boolean falhou = false;
		
		try (
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
				
		) {
			
			String linha;
			
			try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
				
				try (Statement stm = connection.createStatement()) {
					
					while ((linha = reader.readLine()) != null) {
						
						// extraindo os campos da linha
						campos = SEPARADOR_CAMPOS.split(linha, -1);
						
						// converter string para int
						inscricao = Integer.parseInt(campos[0]);
						
						controle = Integer.parseInt(campos[1]);
						
						String cmd = "SELECT inscricao from inscricoes WHERE  inscricao = '" + inscricao + "'";
						try (ResultSet res = stm.executeQuery(cmd)) {

							// se encontrar registro deleta registro
							if (res.next()) {
								// Prepared for each match with no parameters, since the value is
								// already in the SQL text.
								String queryDelete = "DELETE from inscricoes WHERE  inscricao = '" + inscricao + "'";
								
								try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
									
									pstmt.execute();
									deletados++;
									logger.info(" Inscrição:" + inscricao + " excluída");
									
								} catch (SQLException e) {
									logger.error("Erro durante a operação: ", e);
									falhou = true;
								}
							}
						}
					}
				}
				
				connection.close();
			} catch (SQLException ex) {
				logger.error("Erro: ", ex);
				falhou = true;
			}
			
		}
		
		// An IOException from the reader leaves the method before this point, so in that case the
		// file is kept.
		File fileTxt = new File(FILENAME);
		
		// deletando o arquivo txt; com falha no banco ele fica, para nova tentativa
		if (!falhou && fileTxt.delete()) {
			logger.info("{} foi deletado!", fileTxt.getName());
		}
	}
}
