/*
 * Wakes the worker threads of a daemon job so they check for data again. For a Daemon job, the
 * guardians of the local threads are notified directly. For a ClusterDaemon job, the job name is
 * written as config under listenerKey, and a DaemonJobNewDataListener for the same key turns that
 * into activeLocal. configManager and listenerKey come through setters.
 */
package pw.jalvaro.common.job.daemon;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.exception.JobClusterException;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.exception.JobNotExistsException;
import pw.jalvaro.common.job.manage.JobManager;

@Service("daemonJobActiveUtils")
public class DaemonJobActiveUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobNewDataListener.class);
	
	private ConfigManager configManager;
	
	private String listenerKey;
	
	public void activeJob(String jobName) throws JobException
	{
		// An unknown name throws JobNotExistsException. Any other job type is only logged and
		// raises no exception.
		JobDefinition jobDefinition = JobManager.getJobDeinition(jobName);
		if(null == jobDefinition)
		{
			throw new JobNotExistsException("job [ " + jobName + " ] not exists.");
		}
		if(JobType.Daemon == jobDefinition.getJobType())
		{
			activeLocal(jobDefinition.getJobName());
		}
		else if(JobType.ClusterDaemon == jobDefinition.getJobType())
		{
			activeCluster(jobDefinition.getJobName());
		}
		else
		{
			LOGGER.error("bad job type [ " + jobDefinition.getJobName() + " ]");
		}
	}
	
	public void activeLocal(String jobName)
	{
		List<DaemonJobThread> threads = DaemonJobThreadPool.getThreads(jobName);
		// A null thread list is logged and ignored, so there is nothing to wake.
		if(null == threads)
		{
			LOGGER.warn("thread for [ " +  jobName + " ] is null.");
			return;
		}
		for(DaemonJobThread jobThread : threads)
		{
			activeLocal(jobThread, jobName);
		}
	}

	private void activeLocal(DaemonJobThread jobThread, String jobName)
	{
		try
		{
			// A failure is logged for each thread on its own, so one failing guardian does not
			// keep the others from being woken.
			jobThread.getDaemonJobGuardian().active();
		}
		catch(Exception e)
		{
			LOGGER.error("active job [ " + jobName + " ] failed.");
		}
	}
	
	private void activeCluster(String jobName) throws JobClusterException
	{
		// With no configManager, the cluster notify is skipped with a warning and no exception.
		if(null == configManager)
		{
			LOGGER.warn("configManager is null");
			return;
		}
		try
		{
			// A failed publish is rethrown as JobClusterException to the caller of activeJob.
			configManager.setConfig(listenerKey, jobName);
		}
		catch(Exception e)
		{
			String message = "Notify to Cluster Failed.";
			LOGGER.error(message, e);
			throw new JobClusterException(message, e);
		}
	}
	
	public void setConfigManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	public void setListenerKey(String listenerKey)
	{
		this.listenerKey = listenerKey;
	}
	
}
