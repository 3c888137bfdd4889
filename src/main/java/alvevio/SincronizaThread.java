/*
 * Routes a command name to its handler. run tries the file-reading commands first, then the
 * commands that take no file, and returns false only when neither switch knows the name. Each case
 * builds a new handler for the call, closing it through try-with-resources where the case is
 * written that way, so the shared instance keeps nothing between calls. I/O and SQL errors go back
 * to the caller, while any other exception is logged and the command still counts as handled.
 */
package alvevio;

import gestorpush.FirebaseNotificationSender;

import image.ImageCompressor3x4;

import itext.MergePDFs;
import itext.Split;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import portaria.ediz.Ediz;

import prisavio.LibrePdf;

import sendgrid.EnviarEmail;

/**
 * Dispatcher of every command (file pump, command line, WebSocket, remote executor). One instance
 * is shared by the pool threads: it keeps no state and creates a new handler for each call.
 */
public class SincronizaThread {
	private static final Logger logger = LoggerFactory.getLogger(SincronizaThread.class);

	/** false só para um comando desconhecido (o executor remoto responde com erro). */
	public boolean run(String arquivo, String comando, String p3, String p4) throws IOException, SQLException {
		// A null command makes the String switch throw NullPointerException, which the generic
		// catch below logs, and run then returns true.
		try {
			// File commands are checked first; the command names in the two switches are distinct,
			// so this order only decides which switch is tried first.
			if (comArquivo(arquivo, comando, p3, p4)) {
				return true;
			}
			// At this point comArquivo has declined the name; if semArquivo also declines, the
			// caller is told the command is unknown.
			if (!semArquivo(comando)) {
				logger.warn("Comando desconhecido: {} (arquivo {})", comando, arquivo);
				return false;
			}
			// Comando que não lê arquivo: apaga o arquivo recebido, se houver
			if (arquivo != null && !arquivo.isBlank()) {
				// For commands that read a file, the handler decides what happens to the file, as
				// CredMovs deletes it only after a run with no failure; here the no-file commands
				// remove any file that came with them.
				Files.deleteIfExists(Path.of(arquivo));
			}
		} catch (IOException | SQLException e) {
			// Rethrown unchanged so that I/O and database failures, including one from
			// deleteIfExists, reach the caller instead of being logged as handled.
			throw e;
		} catch (Exception e) {
			// Runtime failures such as a NumberFormatException from the openpdf parameter are
			// logged here, and the method still returns true.
			logger.error("Erro no comando {} (arquivo {}): ", comando, arquivo, e);
		}
		// Reached after a handled command and after a logged exception alike, so true does not
		// mean the handler succeeded.
		return true;
	}

	/** Comandos que leem o arquivo; false quando o comando não é um deles. */
	private boolean comArquivo(String arquivo, String comando, String p3, String p4) throws Exception {
		// String matching is exact and case-sensitive: executaQuery must arrive in that mixed
		// case, and a lowercase executaquery would fall through to default. Arrow cases do not
		// fall through, so each case runs only its own handler.
		switch (comando) {
		// The handler is closed when its call returns or throws, because it is declared in the try
		// header.
		case "aulaprof" -> { try (var h = new AulaProf()) { h.salvarAulaProf(arquivo); } }
		case "delaulaprof" -> { try (var h = new AulaProf()) { h.deletarAulaProf(arquivo); } }
		case "babycare" -> { try (var h = new BabyCare()) { h.salvarBabyCare(arquivo); } }
		case "delbabycare" -> { try (var h = new BabyCare()) { h.deletarBabyCare(arquivo); } }
		case "categsec" -> { try (var h = new CategSec()) { h.salvarCategSec(arquivo); } }
		case "delcategsec" -> { try (var h = new CategSec()) { h.deletarCategSec(arquivo); } }
		// Cases written without try only construct the handler and call it; nothing closes it
		// afterwards.
		case "confapps" -> new ConfApps().salvarConfApps(arquivo);
		case "delconfapps" -> new ConfApps().deletarConfApps(arquivo);
		case "credalun" -> new CredAlun().salvarCredAlun(arquivo);
		case "delcredalun" -> new CredAlun().deletarCredAlun(arquivo);
		case "credmovs" -> new CredMovs().salvarCredMovs(arquivo);
		case "delcredmovs" -> new CredMovs().deletarCredMovs(arquivo);
		case "docsalun" -> { try (var h = new DocsAlun()) { h.salvarDocsAlun(arquivo); } }
		case "deldocsalun" -> { try (var h = new DocsAlun()) { h.deletarDocsAlun(arquivo); } }
		case "docobrig" -> { try (var h = new DocsObrg()) { h.salvarDocObrig(arquivo); } }
		case "deldocobrig" -> { try (var h = new DocsObrg()) { h.deletarDocObrig(arquivo); } }
		case "esacesso" -> new ESacessoV23_2().salvarESAcesso(arquivo);
		case "delesacesso" -> new ESacessoV23_2().deletarESAcesso(arquivo);
		case "eventred" -> { try (var h = new EventRed()) { h.salvarEventRed(arquivo); } }
		case "deleventred" -> { try (var h = new EventRed()) { h.deletarEventRed(arquivo); } }
		case "eventtma" -> { try (var h = new EventTma()) { h.salvarEventTma(arquivo); } }
		case "deleventtma" -> { try (var h = new EventTma()) { h.deletarEventTma(arquivo); } }
		case "eventvag" -> { try (var h = new EventVag()) { h.salvarEventVag(arquivo); } }
		case "deleventvag" -> { try (var h = new EventVag()) { h.deletarEventVag(arquivo); } }
		case "imprenda" -> { try (var h = new ImpRenda()) { h.salvarImpRenda(arquivo); } }
		case "delimprenda" -> { try (var h = new ImpRenda()) { h.deletarImpRenda(arquivo); } }
		case "inscrnet" -> { try (var h = new InscrNet()) { h.salvarInscrNet(arquivo); } }
		case "delinscrnet" -> { try (var h = new InscrNet()) { h.deletarInscrNet(arquivo); } }
		case "itemempr" -> { try (var h = new ItemEmpr()) { h.salvarItemEmpr(arquivo); } }
		case "delitemempr" -> { try (var h = new ItemEmpr()) { h.deletarItemEmpr(arquivo); } }
		case "livros" -> { try (var h = new Livros()) { h.salvarLivros(arquivo); } }
		case "dellivros" -> { try (var h = new Livros()) { h.deletarLivros(arquivo); } }
		case "ocoralun" -> { try (var h = new OcorAlun()) { h.salvarOcoralun(arquivo); } }
		case "delocoralun" -> { try (var h = new OcorAlun()) { h.deletarOcoralun(arquivo); } }
		case "pergunta" -> new Pergunta().salvarPergunta(arquivo);
		case "delpergunta" -> new Pergunta().deletarPergunta(arquivo);
		case "prefinan" -> new PreFinan().salvarPreFinan(arquivo);
		case "delprefinan" -> new PreFinan().deletarPreFinan(arquivo);
		case "prematr" -> { try (var h = new PreMatr()) { h.salvarPreMatr(arquivo); } }
		case "delprematr" -> { try (var h = new PreMatr()) { h.deletarPreMatr(arquivo); } }
		case "precoch2" -> new PrecoCh2().salvarPrecoCh2(arquivo);
		case "delprecoch2" -> new PrecoCh2().deletarPrecoCh2(arquivo);
		case "siafi" -> { try (var h = new Siafi()) { h.salvarSiafi(arquivo); } }
		case "delsiafi" -> { try (var h = new Siafi()) { h.deletarSiafi(arquivo); } }
		case "termocon" -> new TermoCon().salvarTermoCon(arquivo);
		case "deltermocon" -> new TermoCon().deletarTermoCon(arquivo);
		case "tombo" -> { try (var h = new Tombo()) { h.salvarTombo(arquivo); } }
		case "deltombo" -> { try (var h = new Tombo()) { h.deletarTombo(arquivo); } }
		case "vtbnotas" -> { try (var h = new VtbNotas()) { h.salvarVtbNotas(arquivo); } }
		case "delvtbnotas" -> { try (var h = new VtbNotas()) { h.deletarVtbNotas(arquivo); } }
		case "tokens" -> { try (var h = new Tokens()) { h.salvarToken(arquivo); } }
		case "comunicados" -> new Comunicados().salvarComunicados(arquivo);
		case "notificacao" -> { try (var h = new CriarNotificacao()) { h.processar(arquivo); } }
		case "cefqrcode" -> { try (var h = new CefQrCode()) { h.salvarCefQrCode(arquivo); } }
		case "executaQuery" -> new Exportar().exportarTelaComando(arquivo);
		case "exportartexto" -> new Exportar().exportarTextoComando(arquivo);
		case "exportaraulaprof" -> new Exportar().exportarAulaProf(arquivo);
		case "exportarportaria" -> new Exportar().exportarPortaria(arquivo);
		case "exportarkedu" -> new Exportar().exportarKeduDados(arquivo);
		case "edupay" -> new EduPay().getDadosEduPay(arquivo);
		// The page or index argument comes from p3: null or blank gives 0, " 7 " is trimmed to 7,
		// and a non-numeric value throws NumberFormatException, which run logs.
		case "openpdf" -> { try (var h = new OpenPdfFromPhp()) { h.Processar(arquivo, p3 == null || p3.isBlank() ? 0 : Integer.parseInt(p3.trim()), p4); } }
		case "diarioclasse" -> new diarioClasse().diarioClasse(arquivo);
		// Static call; no handler instance is created.
		case "iss" -> ProcessarIssArquivo.processarTxt(arquivo);
		case "pix" -> { try (var h = new PixPagamentos()) { h.consultarPagamentos(arquivo); } }
		case "pixindividual" -> { try (var h = new PixPagamentos()) { h.consultarPagamentosIndividual(arquivo); } }
		case "imagens" -> { try (var h = new ImageCompressor3x4()) { h.processarImagens(arquivo); } }
		case "bmp3x4" -> { try (var h = new ImageCompressor3x4()) { h.converterImagensParaBmp3x4(arquivo); } }
		case "merge" -> new MergePDFs().agrupar(arquivo);
		case "split" -> new Split().separar(arquivo);
		case "librepdf" -> {
			// A primeira linha do arquivo é a matrícula; o arquivo é apagado depois de lido
			String matricula;
			// Only the first line is read, in ISO-8859-1 like the other handlers' input files.
			try (BufferedReader reader = Files.newBufferedReader(Path.of(arquivo), StandardCharsets.ISO_8859_1)) {
				matricula = reader.readLine();
			}
			// The file is deleted before the conversion starts, so a failed Libre2Pdf cannot be
			// retried from the same file.
			Files.deleteIfExists(Path.of(arquivo));
			// An empty file yields a null first line, passed on as an empty string; otherwise
			// surrounding spaces are trimmed, so " 123 " becomes "123".
			new LibrePdf().Libre2Pdf(matricula == null ? "" : matricula.trim());
		}
		// Returning false here skips the return true below and lets run try the no-file commands.
		default -> { return false; }
		}
		return true;
	}

	/** Comandos que não leem arquivo; false quando o comando não é um deles. */
	private boolean semArquivo(String comando) throws Exception {
		// None of these cases reads the command file; run deletes it afterwards when one was
		// given.
		switch (comando) {
		// getImplementationVersion reads the jar manifest, so the log shows null when the classes
		// are not run from a jar with that attribute.
		case "-version" -> logger.info("Versão: {}", SincronizaThread.class.getPackage().getImplementationVersion());
		// Não é fechado: compartilha o scheduler padrão do Quartz
		case "atualizarAgendamento" -> new AtualizadorDeHorarios().atualizarHorarios(ContextoGlobal.getgMonitmen_url_local());
		// Separate from atualizarAgendamento, which rebuilds the schedules from the url_local
		// setting.
		case "listarAgendamentos" -> new AtualizadorDeHorarios().listarAgendamentos();
		// Both URLs come from ContextoGlobal, whose getters may trigger its one-time load from
		// computex and monitmen.
		case "enviarNotes" -> new FirebaseNotificationSender().enviarNotificacoes(ContextoGlobal.getgMonitmen_url_interno(), ContextoGlobal.getgMonitmen_url_externo());
		case "enviarEmail" -> new EnviarEmail().enviar(ContextoGlobal.getgMonitmen_url_local());
		case "iniciarpix" -> IniciadorProcessoPix.startPixJar();
		case "urls" -> new Urls().AtualizarUrlEsistema();
		// Token cleanup needs no input file and is closed like the file handlers.
		case "limpartokens" -> { try (var h = new Tokens()) { h.limparTokens404(); } }
		case "criartabelas" -> { try (var h = new CriarTabelas()) { h.criar(); } }
		case "prisavio" -> new LibrePdf().PrisaVio();
		// Both steps run on the same Ediz instance in this order; if gerarFilaEdiz throws,
		// sincronizarActuar is skipped and the handler is still closed.
		case "ediz" -> { try (var h = new Ediz()) { h.gerarFilaEdiz(); h.sincronizarActuar(); } }
		case "vd7" -> { try (var h = new SincronizarGestorFromSql()) { h.chamaVD7(); } }
		// Reached only when neither switch knows the name, which makes run return false.
		default -> { return false; }
		}
		return true;
	}
}
