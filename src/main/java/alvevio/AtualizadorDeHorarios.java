/*
 * Keeps Quartz jobs in step with the send times stored in the agenda table. atualizarHorarios
 * reads the distinct HH:mm times, deletes every job in the NotificacaoGroup group and schedules
 * one EnviarNotificacaoJob per time on a daily trigger, passing each job the base URL it was
 * given. The scheduler is started in the constructor and shared by all methods. shutdown and close
 * stop it, and listarAgendamentos logs each trigger's next fire time.
 */
package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.LoggerFactory;

public class AtualizadorDeHorarios implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AtualizadorDeHorarios.class);

    private final Scheduler scheduler;
    /**
     * Set by the first shutdown so that later shutdown or close calls return at once.
     */
    private volatile boolean encerrado = false;

    public AtualizadorDeHorarios() throws SchedulerException {
        this.scheduler = StdSchedulerFactory.getDefaultScheduler();
        this.scheduler.start();
        logger.info("Scheduler inicializado com sucesso.");
    }

    /**
     * Any failure is only logged, whether it comes from the query, a malformed time or Quartz.
     * Jobs already deleted stay deleted, and the remaining times wait for the next call.
     */
    public synchronized void atualizarHorarios(String URL_LOCAL) {
        long startTime = System.currentTimeMillis();
        logger.info("Iniciando atualização de horários...");

        try {
            List<String> horarios = obterHorarios();

            // Deleting a Quartz job also removes its triggers. The group is therefore emptied
            // before the names job_HH:mm and trigger_HH:mm are used again.
            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("NotificacaoGroup"))) {
                logger.info("Removendo job antigo: {}", jobKey.getName());
                scheduler.deleteJob(jobKey);
            }

            for (String horario : horarios) {
                JobDetail job = criarJob(horario, URL_LOCAL);
                Trigger trigger = criarTrigger(horario);
                scheduler.scheduleJob(job, trigger);
                logger.info("Agendado novo job para horário: {}", horario);
            }

            long tempo = System.currentTimeMillis() - startTime;
            logger.info("Atualização de horários concluída. {} horários processados em {} ms.", horarios.size(), tempo);

        } catch (Exception e) {
            logger.error("Erro ao atualizar os horários.", e);
        }
    }

    /**
     * DISTINCT in the query keeps each job name and trigger name unique within the group.
     */
    private List<String> obterHorarios() throws SQLException {
        List<String> horarios = new ArrayList<>();

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(SELECT_SQL);
                ResultSet res = selectStmt.executeQuery();) {
            while (res.next()) {
                horarios.add(res.getString("hora"));
            }
        }

        logger.info("Horários obtidos do banco: {}", horarios);
        return horarios;
    }

    /**
     * The URL is stored in the job's data map under the key urlBase.
     */
    private JobDetail criarJob(String horario, String urlBase) {
        return JobBuilder.newJob(EnviarNotificacaoJob.class)
                .withIdentity("job_" + horario, "NotificacaoGroup")
                .usingJobData("urlBase", urlBase)
                .build();
    }

    private Trigger criarTrigger(String horario) {
        // "08:30" splits into hour 8 and minute 30, which gives a trigger that fires every day at
        // 08:30. A value without a colon makes timeParts[1] throw.
        String[] timeParts = horario.split(":");
        int hour = Integer.parseInt(timeParts[0]);
        int minute = Integer.parseInt(timeParts[1]);

        return TriggerBuilder.newTrigger()
                .withIdentity("trigger_" + horario, "NotificacaoGroup")
                .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(hour, minute)
                .withMisfireHandlingInstructionFireAndProceed())
                .build();
    }

    public void listarAgendamentos() {
        try {
            logger.info("Listando agendamentos...");
            // All trigger groups are walked, not only NotificacaoGroup.
            for (String groupName : scheduler.getTriggerGroupNames()) {
                for (TriggerKey triggerKey : scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(groupName))) {
                    Trigger trigger = scheduler.getTrigger(triggerKey);
                    JobKey jobKey = trigger.getJobKey();
                    logger.info("Job: {} - Trigger: {} - Próxima execução: {}", jobKey.getName(), triggerKey.getName(), trigger.getNextFireTime());
                }
            }
        } catch (SchedulerException e) {
            logger.error("Erro ao listar agendamentos.", e);
        }
    }

    public void shutdown() {
        if (encerrado) {
            return;
        }
        encerrado = true;
        try {
            if (scheduler != null && !scheduler.isShutdown()) {
                // The argument true makes the call wait for running jobs to finish.
                scheduler.shutdown(true);
            }
            logger.info("Scheduler Quartz encerrado.");
        } catch (SchedulerException e) {
            logger.error("Erro ao encerrar o scheduler.", e);
        }
    }

    @Override
    public void close() {
        shutdown();
        logger.info("Recursos liberados em AtualizadorDeHorarios.");
    }

    private static final String SELECT_SQL = """
        SELECT DISTINCT DATE_FORMAT(data, '%H:%i') AS hora
        FROM agenda
        WHERE status = 1
          AND ordem_envio = 0
          AND liberada = 1
        """;

}
