package service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import alvevio.ContextoGlobal;
import alvevio.WebSocketClientHolder;

import java.io.File;
import java.util.Map;

import image.ImageCompressor3x4;

/** Comando 3x4 do WebSocket: converte a foto do aluno em BMP 3x4 e responde ao servidor central. */
public class ThreeByFourService {

	private final ObjectMapper objectMapper = new ObjectMapper();

	/** A mensagem é o caminho da foto; o BMP fica ao lado dela, com o mesmo nome. */
	public void processar(String mensagem) throws JsonProcessingException {
		String caminho = mensagem.trim();
		long inicio = System.currentTimeMillis() / 1000 * 1000;
		try (var compressor = new ImageCompressor3x4()) {
			compressor.processarImagem(caminho);
		}
		// processarImagem só registra as falhas no log: o resultado é o BMP gravado agora
		int ponto = caminho.lastIndexOf('.');
		File bmp = new File((ponto > 0 ? caminho.substring(0, ponto) : caminho) + ".bmp");
		boolean gravado = bmp.isFile() && bmp.lastModified() >= inicio;
		String json = objectMapper.writeValueAsString(Map.of("aplicacao", "alvevio" + ContextoGlobal.getgContrato(),
				"comando", "3x4", "mensagem", caminho, "resultado", gravado ? "OK" : "ERRO"));
		WebSocketClientHolder.getInstance().enviarMensagem(json);
	}
}
