package alvevio;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/**
 * Job do Quartz agendado por AtualizadorDeHorarios (job_HH:mm): no seu horário, pede ao sistema web
 * (urlBase) que envie as notificações da agenda marcadas para essa hora.
 */
public class EnviarNotificacaoJob implements Job {

	private static final Logger logger = LoggerFactory.getLogger(EnviarNotificacaoJob.class);

	@Override
	public void execute(JobExecutionContext context) {
		String urlBase = context.getMergedJobDataMap().getString("urlBase");
		String hora = context.getJobDetail().getKey().getName().replace("job_", "");
		try {
			String resposta = HttpUtil.executePostAndGetContent("EnviarNotificacaoJob", urlBase + "/agendaController.php?action=enviarNotificacoes&hora=" + hora);
			logger.info("Notificações da agenda {}: {}", hora, resposta);
		} catch (Exception e) {
			logger.error("Erro ao enviar notificações da agenda {}: ", hora, e);
		}
	}
}
