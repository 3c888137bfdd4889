package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** SQL dos testes no banco do programa, com os valores como parâmetros. */
public class BancoTeste {

	/** Executa o SQL e devolve a chave gerada, se houver. */
	public static long executar(String sql, Object... valores) throws Exception {
		try (Connection c = ConexaoPropertiesHikari.getConnection();
				PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			preencher(ps, valores);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/** A primeira coluna da primeira linha, ou null sem linha. */
	public static String consultar(String sql, Object... valores) throws Exception {
		try (Connection c = ConexaoPropertiesHikari.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			preencher(ps, valores);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static void preencher(PreparedStatement ps, Object... valores) throws Exception {
		for (int i = 0; i < valores.length; i++) {
			ps.setObject(i + 1, valores[i]);
		}
	}
}
