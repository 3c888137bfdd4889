/*
 * Builds QR code payload strings for titles listed in an input file, stores each one in
 * nossonum.qrcode_pix and writes them to an output file. It first caches every
 * caixa_definicao_qrcode row by the key codigo_banco-definicao. Each input line containing "},{"
 * then sets the current bank and definition, and each other non-empty line is a nosso_numero
 * processed with that current pair. Output goes to a temporary file that is moved to its final
 * name only when at least one record was written, and the input file is deleted unless a database
 * or read failure occurred.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefQrCode implements AutoCloseable{
  private static final Pattern SEPARADOR_CAMPOS=Pattern.compile(Pattern.quote("},{"));
  private static final Logger logger =LoggerFactory.getLogger(CefQrCode.class);

  public void salvarCefQrCode(String FILENAME) throws IOException {
        logger.info("Iniciando salvarCefQrCode");
        int novos=0;
        String caminhoTemporario = null;
        String caminhoFinal = null;
        BufferedWriter writer=null;
        // This is set by an SQLException on a title line or by an I/O or SQL error at resource
        // level. Missing definitions and parse errors leave it false.
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),java.nio.charset.StandardCharsets.ISO_8859_1));
              Connection connection = ConexaoPropertiesHikari.getConnection();
              PreparedStatement updateStmt = connection.prepareStatement(
                "UPDATE nossonum SET qrcode_pix=? WHERE codigo_banco=? AND nosso_numero=?")) {

                // Keys join the bank code and definition with a hyphen, for example 104 and 2 give
                // "104-2", which is the same form the title lines look up.
                Map<String, DefinicaoQRCode>mapa=new HashMap<>();

                try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM caixa_definicao_qrcode");
                    ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                      DefinicaoQRCode d=new DefinicaoQRCode();

                        d.codigoBanco     = rs.getInt   ("codigo_banco");
                        d.definicao       = rs.getInt   ("definicao");
                        d.codigoConvenio  = rs.getInt   ("codigo_convenio");
                        d.nome            = rs.getString("nome_razao_social");
                        d.cidade          = rs.getString("localidade");
                        String chave = d.codigoBanco + "-" + d.definicao;
                        mapa.put(chave, d);
                    }
                }
                logger.info("Cache carregado com {} definicoes", mapa.size());
                //Preparando caminho do arquivo.500
                String[] caminhos = prepararArquivoSaida();
                caminhoTemporario = caminhos[0];
                caminhoFinal = caminhos[1];
                // FileWriter uses the platform default charset, while the input is read as
                // ISO-8859-1.
                writer=new BufferedWriter(new FileWriter(caminhoTemporario));

                //Gravando cabecalho
                writer.write("99999999");
                writer.newLine();
                writer.write("99999999");
                writer.newLine();
                writer.write("CEFQRCODE");
                writer.newLine();

                // These start at 0, so a title line before any header line looks up "0-0"; unless
                // such a row exists, it is warned about and skipped.
                int codigo_banco=0;
                int definicao=0;
                String linha;
                while ((linha = reader.readLine()) != null) {
                    linha = linha.trim();
                    if (linha.isEmpty()) continue;
                    // Any failure on one line is logged and the loop moves on to the next line; after
                    // a database failure the input file stays.
                    try{
                      // A header line such as "104},{2" sets the pair used by every title line
                      // that follows it, until the next header line.
                      if(linha.contains("},{")){
                        String[] campos = SEPARADOR_CAMPOS.split(linha, -1);
                        codigo_banco = Integer.parseInt(campos[0]);
                        definicao = Integer.parseInt(campos[1]);
                      }else{
                        String nosso_numero=linha;
                        String chave = codigo_banco + "-" + definicao;
                        DefinicaoQRCode d=mapa.get(chave);
                        if(d==null){
                          logger.warn("Nao encontrado: {}-{}", codigo_banco, definicao);
                          continue;
                        }
                        String payload = montarPayload(d.codigoConvenio,d.nome,
                                                       d.cidade,nosso_numero);
                        // The check value is computed over the payload with "6304" already
                        // appended, and is then placed after it, so it covers those four
                        // characters too.
                        String base  = payload + "6304";
                        String crc   = GeradorCRC16Caixa.gerarCrc16(base);
                        String copiaCola = base + crc;
                        logger.info(copiaCola);
                        //Atualizando campo qrcode_pix em nossonum no banco de dados.
                        updateStmt.setString(1, copiaCola);
                        updateStmt.setInt(2, codigo_banco);
                        updateStmt.setString(3, nosso_numero);
                        int linhas=updateStmt.executeUpdate();
                        // When the update touches a number of rows other than 1, only an error is
                        // logged; the record is still written to the output and counted in novos.
                        if(linhas!=1){
                          logger.error("Problema ao atualizar: "+ nosso_numero);
                        }
                        //Gravando registro no formato codigo_banco;nosso_numero;copiaCola
                        writer.write(codigo_banco+";"+nosso_numero+";"+copiaCola);
                        writer.newLine();
                        novos++;
                      }
                    }catch (Exception e) {
                        logger.error("Erro ao processar linha: {} - {}", linha, e);
                        // Only an SQLException keeps the input file. A bad header line is logged
                        // and skipped: if the first field fails, the previous pair stays active,
                        // but if only the second fails, codigo_banco has already changed.
                        if (e instanceof SQLException) falhou = true;
                    }
                }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operacao de salvarCefQrCode: ", ex);
            falhou = true;
        }finally{
          // writer stays null when the failure came before it was created, and then no temporary
          // file exists to move or delete.
          if (writer!=null){
            try{
              writer.close();
              // When novos is 0, the temporary file is removed and any earlier final file is left
              // unchanged; otherwise REPLACE_EXISTING overwrites it.
              if (caminhoTemporario != null && caminhoFinal != null && novos > 0) {
                  Files.move(Paths.get(caminhoTemporario), Paths.get(caminhoFinal),
                             StandardCopyOption.REPLACE_EXISTING);
                  logger.info("Arquivo gerado com sucesso: {}", caminhoFinal);
              } else if (caminhoTemporario!=null){
                  Files.deleteIfExists(Paths.get(caminhoTemporario));
              }
            }catch(Exception e){
              logger.error("Erro ao finalizar arquivo de saida", e);
            }
          }
          // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
          File fileTxt=new File(FILENAME);
          if (!falhou && fileTxt.delete()){
            logger.info("{} foi deletado!",fileTxt.getName());
          }
          logger.info("{} Registro(s) processado(s)",novos);
          logger.info("Finalizando salvarCefQrCode");
        }
    }
    /**
     * Prepara o diretorio de saida e retorna os caminhos temporario e final.
     *
     * @return um array de Strings com dois elementos: [0] caminhoTemporario, [1] caminhoFinal
     * @throws IOException se houver erro ao criar o diretorio
     */
    private String[] prepararArquivoSaida() throws IOException {
      // The output is written into the folder configured for reading, with a separator appended
      // when it does not already end in one.
      String pastaGravacao=alvevio.ContextoGlobal.getgMonitmen_pasta_leitura();
      if (!pastaGravacao.endsWith(File.separator)) {//dependendo do sistema operacional
          pastaGravacao += File.separator; //separador de caminho, UNIX: /, WINDOWS: \
      }
      // createDirectories creates any missing parent folders and does nothing when the folder
      // already exists.
      java.nio.file.Files.createDirectories(java.nio.file.Paths.get(pastaGravacao));
      String caminhoTemporario=pastaGravacao + "einternet.tmp";
      String caminhoFinal=pastaGravacao + "einternet.500";
      return new String[] { caminhoTemporario, caminhoFinal };
    }

    /**
     * Monta o payload EMV completo do QR Code PIX.
     *
     * @param convenio  codigo do convenio (codigo_convenio)
     * @param nome      nome ou razao social do beneficiario
     * @param cidade    localidade cadastrada na definicao do qrcode
     * @param nossoNumero nosso numero do titulo
     * @return payload EMV sem o CRC16 (finaliza com "6304")
     */
    private String montarPayload(int convenio, String nome, String cidade, String nossoNumero) {

        // Campos fixos
        String campo1 = "000201"; // format indicator, length fixo
        String campo2 = "010212"; // point of initiation method, length fixo
        String gui    = "0014br.gov.bcb.pix";

        // Montando o Campo 26
        String urlBase  = "pix-qrcode.caixa.gov.br/api/v2/cobv/";
        // With convenio 1234 and nossoNumero "5678", this gives "CO0110" + "1234" + "0" + "5678" =
        // "CO0110123405678".
        String campo7   = "CO0110" + convenio + "0" + nossoNumero;
        String urlCompleta = urlBase + campo7;

        // Each field is an id, then a two-digit length, then the value; a 42-character value, for
        // example, becomes "25" + "42" + value.
        String subcampoUrl = "25" + String.format("%02d", urlCompleta.length()) + urlCompleta;
        // The length of field 26 is the full length of the gui string, which is 18 characters
        // including its own id and length, plus the length of the whole URL subfield.
        String campo3      = "26" + String.format("%02d", gui.length() + subcampoUrl.length()) + gui + subcampoUrl;

        // Campos possiveis
        String campo8 = "5204000053039865802BR";

        // The name is cut to 25 characters, so a 30-character name keeps its first 25 and is
        // encoded as "5925" followed by them.
        String nomeLimitado = nome.length() > 25 ? nome.substring(0, 25) : nome;
        String campo9  = "59" + String.format("%02d", nomeLimitado.length())  + nomeLimitado;
        // Unlike the name, the city is not shortened before its length is encoded.
        String campo11 = "60" + String.format("%02d", cidade.length())               + cidade;
        String campo13 = "62070503***";

        // Montagem final usando concatenacao
        return campo1 + campo2 + campo3 + campo8 + campo9 + campo11 + campo13;
    }

    /**
     * close has nothing to release, since each call opens and closes its own resources.
     */
    @Override
    public void close(){
    }
}
