package alvevio;

/** Uma linha de caixa_definicao_qrcode, usada pelo CefQrCode. */
public class DefinicaoQRCode {
	int codigoBanco;
	int definicao;
	int codigoConvenio;
	String nome;
	String cidade;
}
