/*
 * Builds a local queue of people whose access masks are currently valid, then pushes that queue to
 * a remote person API. gerarFilaEdiz reads the photo folder from monitmen. It upserts one ediz row
 * per masacess and affinity row, resetting each to status 0, and then flags rows whose mask is no
 * longer valid with status 2. sincronizarActuar sends each status-0 row: it creates or updates the
 * person, enrolls holders in a class, and uploads the photo when its hash changed, then sets
 * status 1 or records an error. After that it inactivates status-2 rows and sets them to 3.
 * Outside gerarFilaEdiz, each helper opens its own pooled connection.
 */
package portaria.ediz;

import com.google.gson.JsonObject;

import alvevio.ConexaoPropertiesHikari;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.FileToBase64Converter;
import util.HttpUtil;

/**
 * close only logs, because no connection or statement outlives the method that opened it.
 */
public class Ediz implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(Ediz.class);

	/**
	 * Only the first monitmen row supplies the photo folder.
	 */
	private static final String SQL_MONITMEN = "SELECT pasta_leitura FROM monitmen LIMIT 1";

	/**
	 * Lists holders with a mask valid today; processarMasAcess stores them with afinidade 0.
	 */
	private static final String SQL_MAS_ACESS = """
			SELECT A.matricula, A.nome, MC.mascara
			FROM masacess AS MC
			INNER JOIN alunos AS A ON MC.matricula=A.matricula
			WHERE data_validade >= CURDATE()
			""";

	/**
	 * Adds the affinity code and the masacess row's own name (nomeAfinidade), used for relatives
	 * instead of the student's name.
	 */
	private static final String SQL_AFINIDADE = """
			SELECT
			    A.matricula,
			    A.nome,
			    MC.mascara,
			    MC.afinidade,
			    AF.descricao,
			    MC.nome AS nomeAfinidade
			FROM masacess MC
			INNER JOIN alunos A ON MC.matricula = A.matricula
			INNER JOIN afinidad AF ON MC.afinidade = AF.afinidade
			WHERE MC.data_validade >= CURDATE()
			""";

	/**
	 * On a duplicate key, matricula and mascara are kept and the other written columns are
	 * overwritten; sincronizado is reset to 0, so every re-queued row is sent again on the next
	 * sync.
	 */
	private static final String SQL_UPSERT = """
			INSERT INTO ediz
			(matricula,nome,mascara,afinidade,caminho_foto,hash_imagem,sincronizado,data_criacao)
			VALUES (?,?,?,?,?,?,0,NOW())
			ON DUPLICATE KEY UPDATE
			    nome=VALUES(nome),
			    afinidade=VALUES(afinidade),
			    caminho_foto=VALUES(caminho_foto),
			    hash_imagem=VALUES(hash_imagem),
			    sincronizado=0
			""";

	private static final String SQL_PENDENTES = """
			SELECT id, matricula, nome, mascara, afinidade,
			       caminho_foto, hash_imagem, foto_sincronizada_hash
			FROM ediz
			WHERE sincronizado = 0
			ORDER BY id
			""";

	/**
	 * Picks the class of the student's most recent year; both sides' turma are cast to text so
	 * they compare as strings whatever their column types.
	 */
	private static final String SQL_SCHOOL_CLASS = """
			SELECT E.schoolclassid
			FROM matrics M
			INNER JOIN ediz_turmas E
			    ON M.codigo_escola = E.codigo_escola
			    AND M.ano = E.ano
			    AND M.grau_serie = E.grau_serie
			    AND M.turno = E.turno
			    AND CAST(M.turma AS CHAR) = CAST(E.turma AS CHAR)
			WHERE M.matricula = ?
			    AND E.schoolclassid IS NOT NULL
			    AND TRIM(E.schoolclassid) <> ''
			ORDER BY M.ano DESC
			LIMIT 1
			""";

	private static final String SQL_INATIVAR_PENDENTES = """
			SELECT id, mascara
			FROM ediz
			WHERE sincronizado = 2
			ORDER BY id
			""";

	/**
	 * LEFT JOIN plus IS NULL finds queued rows with no masacess row valid today; only statuses 0
	 * and 1 move to 2, so rows already 2 or 3 keep their status.
	 */
	private static final String SQL_MARCAR_INATIVAR = """
			UPDATE ediz E
			LEFT JOIN masacess MC
			    ON MC.mascara = E.mascara
			    AND MC.data_validade >= CURDATE()
			SET E.sincronizado = 2
			WHERE MC.mascara IS NULL
			    AND E.sincronizado IN (0, 1)
			""";

	private static final String SQL_SUCESSO = """
			UPDATE ediz SET sincronizado = 1, data_sincronizacao = NOW(), erro = NULL
			WHERE id = ?
			""";

	private static final String SQL_INATIVO = """
			UPDATE ediz SET sincronizado = 3, data_sincronizacao = NOW(), erro = NULL
			WHERE id = ?
			""";

	/**
	 * Leaves sincronizado untouched, so a failed status-0 row stays pending and a failed status-2
	 * row stays queued for inactivation on the next run.
	 */
	private static final String SQL_ERRO = """
			UPDATE ediz SET erro = ?
			WHERE id = ?
			""";

	// ============================================================
	// ENTRY
	// ============================================================

	public void gerarFilaEdiz() throws Exception {
		// All four statements share one connection for the whole queue build.
		try (
		    Connection connection = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement psMonit = connection.prepareStatement(SQL_MONITMEN);
		    PreparedStatement psSelectMas = connection.prepareStatement(SQL_MAS_ACESS);
		    PreparedStatement psSelectAfi = connection.prepareStatement(SQL_AFINIDADE);
		    PreparedStatement psUpsert = connection.prepareStatement(SQL_UPSERT)
		) {
		    // Must run first, because both processing passes build photo paths by appending to
		    // this folder.
		    String pastaFotos = obterPastaFotos(psMonit);
		    // processarAfinidades runs second, so where both queries produce the same unique key,
		    // its values (the row's afinidade, the relative's own name and photo) are the ones kept.
		    processarMasAcess(psSelectMas, psUpsert, pastaFotos);
		    processarAfinidades(psSelectAfi, psUpsert, pastaFotos);
		    // Runs after both upserts, so a row just refreshed from a valid mask has a match and
		    // stays at 0; only masks that dropped out of masacess are flagged.
		    marcarForaDoMasacess(connection);
		}
	}

	private void marcarForaDoMasacess(Connection connection) throws SQLException {

		try (PreparedStatement ps = connection.prepareStatement(SQL_MARCAR_INATIVAR)) {
			ps.executeUpdate();
		}
		
	}

	private void processarMasAcess(PreparedStatement psSelect, PreparedStatement psUpsert, String pastaFotos) throws SQLException {

		try (ResultSet rs = psSelect.executeQuery()) {
		
		    while (rs.next()) {
		
		        int matricula = rs.getInt("matricula");
		        String nome = rs.getString("nome");
		        String mascara = rs.getString("mascara");
		
		        // Plain concatenation, e.g. folder "D:\APP\IMAGENS\FOTOS\" and matricula 1234 give
		        // "D:\APP\IMAGENS\FOTOS\1234.jpg", so the folder must end with a separator.
		        String caminhoFoto = pastaFotos + matricula + ".jpg";
		        // Null when the file is missing or unreadable, which later skips the photo upload
		        // for this row.
		        String hashImagem = calcularHash(caminhoFoto);
		
		        psUpsert.setInt(1, matricula);
		        psUpsert.setString(2, nome);
		        psUpsert.setString(3, mascara);
		        psUpsert.setInt(4, 0);
		        psUpsert.setString(5, caminhoFoto);
		        psUpsert.setString(6, hashImagem);
		
		        psUpsert.addBatch();
		    }
		
		    // Rows are sent together after the loop; an empty result set executes an empty batch.
		    psUpsert.executeBatch();
		}
		
	}

	private void processarAfinidades(PreparedStatement psSelect, PreparedStatement psUpsert, String pastaFotos) throws SQLException {

		try (ResultSet rs = psSelect.executeQuery()) {
		
		    while (rs.next()) {
		
		        int matricula = rs.getInt("matricula");
		        int afinidade = rs.getInt("afinidade");
		        String nome;
		
		        // Code 0 is the holder, who keeps the student's name; any other code uses the
		        // affinity's own name.
		        if (afinidade == 0) {
		            nome = rs.getString("nome");
		        } else {
		            nome = rs.getString("nomeAfinidade");
		        }
		
		        String mascara = rs.getString("mascara");
		        // E.g. matricula 1234 with afinidade 2 gives "M1234.jpg"; codes other than 1–3
		        // fall back to the holder's "1234.jpg".
		        String arquivoFoto = montarNomeFoto(matricula, afinidade);
		        String caminhoFoto = pastaFotos + arquivoFoto;
		        String hashImagem = calcularHash(caminhoFoto);
		
		        psUpsert.setInt(1, matricula);
		        psUpsert.setString(2, nome);
		        psUpsert.setString(3, mascara);
		        psUpsert.setInt(4, afinidade);
		        psUpsert.setString(5, caminhoFoto);
		        psUpsert.setString(6, hashImagem);
		
		        psUpsert.addBatch();
		    }
		
		    psUpsert.executeBatch();
		}
		
	}

	public void sincronizarActuar() throws Exception {
		// Fetched before any row is read, so a missing key aborts the run without touching any
		// row.
		String apiKey = obterApiKey();
		try (
		    Connection con = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement ps = con.prepareStatement(SQL_PENDENTES);
		    ResultSet rs = ps.executeQuery()
		) {
			while (rs.next()) {
	
				int id = rs.getInt("id");
				String matricula = rs.getString("matricula");
				String nome = rs.getString("nome");
				String mascara = rs.getString("mascara");
				int afinidade = rs.getInt("afinidade");
				String caminhoFoto = rs.getString("caminho_foto");
				String hashImagem = rs.getString("hash_imagem");
				String hashFotoSincronizada = rs.getString("foto_sincronizada_hash");
				// Looked up only for holders (afinidade 0), on a separate connection while the
				// pending result set stays open.
				String schoolClassId = afinidade == 0 ? buscarSchoolClassId(rs.getInt("matricula")) : null;
				
				// Any exception in the registration, enrollment or photo step skips marcarSucesso
				// and records the message instead, leaving the row at status 0 for a retry.
				try {
					// CADASTRO.
					if (existePessoa(apiKey,mascara)) { atualizarPessoa(apiKey,nome, matricula, mascara); }
					else { adicionarPessoa(apiKey, nome,matricula,mascara); }
					
					// MATRÍCULA.
					if (schoolClassId != null && !schoolClassId.isEmpty()) { matricularAlunoTurma(apiKey,mascara,schoolClassId); }
		
					// FOTO.
					if (caminhoFoto != null && hashImagem != null && !hashImagem.equals(hashFotoSincronizada)) {
		
						File foto = new File(caminhoFoto);
		
						// If the file disappeared after queueing, the upload is skipped and the
						// row is still marked as synced.
						if (foto.exists()) {
							atualizarFoto(apiKey,mascara,foto);
							// Recorded only after a successful upload, so a failed upload leaves
							// the old hash and the photo is resent next time.
							atualizarHashFoto(id,hashImagem);
						}
		
					}
		
					// Reached only when every step above completed without an exception.
					marcarSucesso(id);
				}
				
				catch (Exception e) { marcarErro(id,e.getMessage()); logger.error("Erro sincronizando {}",mascara,e); }
					
			}	
		}
		// Runs after the pending pass has closed its connection, using the same API key.
		sincronizarInativacoes(apiKey);
	}

	/**
	 * Sends an inactivation for each status-2 row and then sets it to 3; a failure records the
	 * error and leaves the row at 2.
	 */
	private void sincronizarInativacoes(String apiKey) throws SQLException {
		try (
		    Connection con = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement ps =
		            con.prepareStatement(SQL_INATIVAR_PENDENTES);
		    ResultSet rs = ps.executeQuery()
		) {
			while(rs.next()) {
				int id = rs.getInt("id");
				String mascara = rs.getString("mascara");
				
				try {
					inativarPessoa(apiKey,mascara);
					marcarInativo(id);
				} catch (Exception e) {
					marcarErro(id,e.getMessage());
					logger.error("Erro inativando {}",mascara,e);
				}
			}
		}
	}

	private void marcarSucesso(int id) throws SQLException {
		try (
		    Connection con = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement ps = con.prepareStatement(SQL_SUCESSO)
		) {
			ps.setInt(1,id);
			ps.executeUpdate();
		}
	}

	private void marcarInativo(int id) throws SQLException {
		try (
		    Connection con = ConexaoPropertiesHikari.getConnection();
		    PreparedStatement ps = con.prepareStatement(SQL_INATIVO)
		) {
			ps.setInt(1,id);
			ps.executeUpdate();
		}
	}

	private void marcarErro(int id,String erro) throws SQLException {
		try (
		        Connection con =
		                ConexaoPropertiesHikari.getConnection();
		        PreparedStatement ps =
		                con.prepareStatement(SQL_ERRO)) {
			// Stores at most 1000 characters of the message; a null message clears erro.
			ps.setString(1,erro == null ? null : erro.substring(0,Math.min(erro.length(),1000)));
			ps.setInt(2,id);
			ps.executeUpdate();
		}
	}

	private String obterPastaFotos(PreparedStatement psMonit) throws SQLException {

		try (ResultSet rs = psMonit.executeQuery()) {

			// An empty monitmen table stops the queue build before any upsert.
			if (!rs.next()) {
				throw new SQLException("Registro não encontrado em monitmen");
			}

			String pastaLeitura = rs.getString("pasta_leitura");

			// Swaps the TRANSF segment for IMAGENS/FOTOS using the platform separator, e.g.
			// "D:\APP\TRANSF\" becomes "D:\APP\IMAGENS\FOTOS\" on Windows; the match is
			// case-sensitive, and a path without that segment is returned unchanged.
			return pastaLeitura.replace("TRANSF" + File.separator,
					"IMAGENS" + File.separator + "FOTOS" + File.separator);
		}
	}

	private String montarNomeFoto(int matricula, int afinidade) {

		switch (afinidade) {

		case 1:
			return "P" + matricula + ".jpg";
		case 2:
			return "M" + matricula + ".jpg";
		case 3:
			return "R" + matricula + ".jpg";
		default:
			return matricula + ".jpg";
		}
	}

	private String obterApiKey() throws SQLException {
		// The password column of the EDIZ entry serves as the API key; only the first matching row
		// is read.
		String sql = "SELECT senha FROM confapps WHERE nome='EDIZ'";
		try (
		        Connection con = ConexaoPropertiesHikari.getConnection();
		        PreparedStatement stmt = con.prepareStatement(sql);
		        ResultSet rs = stmt.executeQuery()
		) {
			if (rs.next()) { return rs.getString("senha"); }
		}
		throw new SQLException("API KEY EDIZ não encontrada.");
	}

	private boolean existePessoa(String apiKey,String externalId) {
		try {
			String retorno = HttpUtil.executeGet("EDIZ-GET","https://api.actuar.com/Person/Get?externalIntegrationId=" + externalId,apiKey);
			// A person counts as existing when a body came back without "not found" in any letter
			// case; any exception yields false, so the caller attempts an add instead.
			return retorno != null && !retorno.toLowerCase().contains("not found");
		} catch (Exception e) {
			logger.error("Erro consultando {}",externalId,e);
			return false;
		}
	}

	private void adicionarPessoa(String apiKey,String firstName,String matricula,String mascara) throws Exception {
		JsonObject json = new JsonObject();
		json.addProperty("firstName",firstName);
		// The matricula fills both lastName and fiscalIdentity, and the mask becomes the external
		// id that all later calls use.
		json.addProperty("lastName",matricula);
		json.addProperty("fiscalIdentity",matricula);
		json.addProperty("externalIntegrationId",mascara);
		HttpUtil.executePostJson("EDIZ-ADD","https://api.actuar.com/Person/Add",json.toString(),apiKey);
	}

	private void atualizarPessoa(String apiKey,String firstName,String matricula,String mascara) throws Exception {
		JsonObject json = new JsonObject();
		json.addProperty("firstName",firstName);
		// A matrícula em lastName e fiscalIdentity, como em adicionarPessoa
		json.addProperty("lastName",matricula);
		json.addProperty("fiscalIdentity",matricula);
		json.addProperty("externalIntegrationId",mascara);
		HttpUtil.executePutJson("EDIZ-UPDATE","https://api.actuar.com/Person/Update",json.toString(),apiKey);
	}

	private void matricularAlunoTurma(String apiKey,String mascara,String schoolClassId)
	        throws Exception {
		JsonObject json = new JsonObject();
		// This payload uses capitalized property names, unlike the person calls.
		json.addProperty("ExternalIntegrationId",mascara);
		json.addProperty("SchoolClassId",schoolClassId);
		HttpUtil.executePostJson("EDIZ-ENROLL","https://api.actuar.com/School/EnrollStudent",json.toString(),apiKey);
	}

	private String buscarSchoolClassId(int matricula)
	        throws SQLException {

		try (
		        Connection con =
		                ConexaoPropertiesHikari.getConnection();

		        PreparedStatement ps =
		                con.prepareStatement(SQL_SCHOOL_CLASS)
		) {

			ps.setInt(1,matricula);

			try (ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {

					String valor =
					        rs.getString("schoolclassid");

					if (valor != null) {

						// Surrounding spaces are removed; a blank or missing value, like no
						// matching row, yields null.
						valor = valor.trim();

						if (!valor.isEmpty())
							return valor;
					}
				}
			}
		}

		return null;
	}

	private void inativarPessoa(String apiKey,String mascara) throws Exception {
		// The person is addressed by its mask in the query string, and the body is an empty JSON
		// object.
		HttpUtil.executePutJson("EDIZ-INACTIVATE","https://api.actuar.com/Person/Inactivate?externalIntegrationId=" + mascara,"{}",apiKey);
	}

	private String calcularHash(String caminhoFoto) {
		File foto = new File(caminhoFoto);
		if (!foto.exists()) { return null; }
		try (FileInputStream fis = new FileInputStream(foto)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int lidos;
			// Reads in 8 KB chunks until read reports the end of the stream.
			while ((lidos = fis.read(buffer)) > 0) { md.update(buffer,0,lidos); }
			StringBuilder sb = new StringBuilder();
			// Two lowercase hex digits per byte give a 64-character SHA-256 string, which is
			// compared with foto_sincronizada_hash.
			for (byte b : md.digest()) { sb.append(String.format("%02x",b)); }
			return sb.toString();
		} catch (Exception e) {
			logger.error("Erro calculando hash {}",caminhoFoto,e);
			return null;
		}
	}

	private void atualizarFoto(String apiKey,String externalIntegrationId,File foto) throws Exception {
		// The whole file is encoded in memory and sent as one JSON property.
		String base64 = FileToBase64Converter.convertFileToBase64(foto.getAbsolutePath());
		JsonObject json = new JsonObject();
		json.addProperty("externalIntegrationId",externalIntegrationId);
		json.addProperty("photo",base64);
		HttpUtil.executePutJson("EDIZ-PHOTO","https://api.actuar.com/Person/UpdatePhoto",json.toString(),apiKey);
		logger.info("Foto sincronizada {}",externalIntegrationId);
	}

	private void atualizarHashFoto(int id,String hashImagem) throws SQLException {
		String sql = "UPDATE ediz SET foto_sincronizada_hash=? WHERE id=?";
		try (
		        Connection con =
		                ConexaoPropertiesHikari.getConnection();
		        PreparedStatement ps =
		                con.prepareStatement(sql)) {
			ps.setString(1,hashImagem);
			ps.setInt(2,id);
			ps.executeUpdate();
		}
	}

	@Override
	public void close() {
		logger.info("Recursos liberados em Ediz.");
	}

}
