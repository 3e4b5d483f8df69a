/*
 * Starts and stops daemon jobs as sets of threads kept in DaemonJobThreadPool. startJob refuses a
 * name already in the pool, builds the job's task and checks that it is a DaemonJobTask. It then
 * creates and starts the threads and marks the job RUNNING. stopJob removes the job's threads from
 * the pool, releases each guardian, interrupts each thread and marks the job STOP. Both methods
 * synchronize on the class, so starts and stops never overlap.
 */
package pw.jalvaro.common.job.daemon;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobTask;
import pw.jalvaro.common.job.JobTaskFactory;

public final class DaemonJobScheduler
{
	private DaemonJobScheduler()
	{

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobScheduler.class);

	/**
	 * if Bean is illegal,then do nothing.
	 * @param job
	 */
	public static synchronized void startJob(DaemonJob job)
	{
		if(DaemonJobThreadPool.checkExists(job.getJobDefinition().getJobName()))
		{
			LOGGER.warn("===============================");
			LOGGER.warn("job [ " + job.getJobDefinition().getJobName() + "] aleardy running.");
			LOGGER.warn("===============================");
			return;
		}
		JobTask daemonJobTask = JobTaskFactory.createJobTask(job.getJobDefinition());
		if(null == daemonJobTask)
		{
			LOGGER.warn("Bean [ " + job.getJobDefinition().getBeanName() + " ] Is Null.");
			return;
		}
		if(!(daemonJobTask instanceof DaemonJobTask))
		{
			LOGGER.warn("Bean For Job [ " + job.getJobDefinition().getJobName() + " ] Is Illegal. "
				+ "Executor For DaemonJob Must Extends From DaemonJobExecutor");
			return;
		}
		// A threadNumber of zero or less becomes 1. A value of 3, for example, starts three
		// threads, all given the same task instance.
		int threadNumber = job.getJobDefinition().getThreadNumber() <= 0 ? 1 : job.getJobDefinition().getThreadNumber();
		DaemonJobThread thread = null;
		for(int i = 0; i < threadNumber; i++)
		{
			thread = DaemonJobThreadPool.createAndGetThread((DaemonJobTask)daemonJobTask);
			if(null == thread)
			{
				LOGGER.warn("===============================");
				LOGGER.warn("job [ " + job.getJobDefinition().getJobName() + "] thread create failed.");
				LOGGER.warn("===============================");
				// A failed create stops the loop. Threads already started keep running, and the
				// job is still marked RUNNING.
				break;
			}
			thread.getThread().start();
		}
		job.getJobDefinition().setState(JobState.RUNNING);
	}
	
	public static synchronized void stopJob(DaemonJob job)
	{
		List<DaemonJobThread> threads = DaemonJobThreadPool.getAndRemoveThreads(job);
		// When no threads are found, the job state is left unchanged.
		if(null == threads || threads.isEmpty())
		{
			return;
		}
		for(DaemonJobThread thread : threads)
		{
			interruptThreadWithoutException(job, thread);
		}
		job.getJobDefinition().setState(JobState.STOP);
	}

	private static void interruptThreadWithoutException(DaemonJob job, DaemonJobThread thread)
	{
		try
		{
			// release() sets the stop flag, interrupts blocking calls such as takeData or the
			// cluster lock wait, and notifies waiters. Each step is attempted even if the other
			// throws.
			thread.getDaemonJobGuardian().release();
		}
		catch(Exception e)
		{
			LOGGER.warn("release Job [ " + job.getJobDefinition().getJobName() + " ] Failed", e);
		}
		try{
			thread.getThread().interrupt();
		}catch(Exception e)
		{
			LOGGER.warn("Stop Job thread [ " + job.getJobDefinition().getJobName() + " ] Failed", e);
		}
	}
}
