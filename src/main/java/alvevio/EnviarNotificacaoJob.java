package alvevio;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** SKELETON: to be written (issue 4). */
public class EnviarNotificacaoJob implements Job {

	@Override
	public void execute(JobExecutionContext context) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
