/*
 * Loads job definitions once Spring has finished loading, sizes the two Quartz scheduler thread
 * pools from them, then restarts each definition that was stored as running. Definitions sit in a
 * static name-keyed cache shared by all instances and read through getJobDeinition. startJob and
 * stopJob build a job through the daemon or Quartz factory chosen by the definition's class, act
 * on it and write the new state back to the cache. The job service is static and set through
 * setJobService, and with the no-arg constructor the Quartz factory must be set before the load
 * runs.
 */
package pw.jalvaro.common.job.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.BeanFactory;
import pw.jalvaro.common.job.Job;
import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobTaskFactory;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.daemon.DaemonJobFactory;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;
import pw.jalvaro.common.job.quartz.QuartzJobFactory;
import pw.jalvaro.core.spring.ext.DoAfterSpringLoadComplete;
import pw.jalvaro.core.spring.ext.DoAfterSpringLoadExecutor;

public class JobManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(JobManager.class);
	private List<JobDefinition> jobDefinitions = new ArrayList<JobDefinition>(1);
	/**
	 * Static and shared by every instance; a later put for the same name replaces the earlier
	 * definition.
	 */
	private static final Map<String, JobDefinition> JOBCACHE = new ConcurrentHashMap<String, JobDefinition>(1);

	private DaemonJobFactory daemonJobFactory = new DaemonJobFactory();
	private QuartzJobFactory quartzJobFactory;
	private BeanFactory beanFactory;
	private static JobService jobService;

	public JobManager() {
	}

	public JobManager(QuartzJobFactory quartzJobFactory, DaemonJobFactory daemonJobFactory,
			BeanFactory beanFactory) {
		this.quartzJobFactory = quartzJobFactory;
		this.daemonJobFactory = daemonJobFactory;
		this.beanFactory = beanFactory;
		JobTaskFactory.setBeanFactory(this.beanFactory);
	}


	public void init(){
		// init loads nothing itself; it registers an executor that runs jobInit after the Spring
		// load completes.
		DoAfterSpringLoadComplete.regiestExecutor(new DoAfterSpringLoadExecutor("Load Jobs") {
			@Override
			public void execute() {
				jobInit();
			}
		});
	}
	private void jobInit() {
		LOGGER.info("Begin Start JobManager");
		List<JobDefinition> jobDefinitionList = getJobService()
				.listAllJobDefinition(jobService.getDefaultModelName());
		LOGGER.info("Start Job With [ " + jobDefinitionList.size() + " ] Jobs");
        // The counts of Cron and ClusterCron definitions become the thread counts of the two
        // Quartz schedulers, one thread per job.
        int cronCount = 0;
        int clusterCount = 0;
		for (JobDefinition jobDefinition : jobDefinitionList) {
			LOGGER.info("init job [ " + ReflectionToStringBuilder.toString(jobDefinition) + " ]");
            if(JobType.Cron == jobDefinition.getJobType()){
                cronCount++;
            }else if(JobType.ClusterCron == jobDefinition.getJobType()){
                clusterCount++;
            }
			JOBCACHE.put(jobDefinition.getJobName(), jobDefinition);
		}
        Properties cronSchedulerConfig = quartzJobFactory.getQuartzSchedulerFactory().getCronSchedulerConfig();
        // A zero count is raised to 1. For example, 3 Cron and 0 ClusterCron definitions give the
        // cron scheduler threadCount "3" and the cluster scheduler "1".
        cronSchedulerConfig.setProperty("org.quartz.threadPool.threadCount",String.valueOf( cronCount == 0 ? 1 : cronCount));
        Properties clusterSchedulerConfig = quartzJobFactory.getQuartzSchedulerFactory().getClusterSchedulerConfig();
        clusterSchedulerConfig.setProperty("org.quartz.threadPool.threadCount",String.valueOf( clusterCount == 0 ? 1 : clusterCount));

		addJob(jobDefinitionList).start();

		LOGGER.info("End Start JobManager");
	}
	public JobManager addJob(List<JobDefinition> jobDefinitionList) {
		jobDefinitions.addAll(jobDefinitionList);
		return this;
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public void setBeanFactory(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	public static JobService getJobService() {
		return jobService;
	}

	public static void setJobService(JobService jobService) {
		JobManager.jobService = jobService;
	}

	public static JobDefinition getJobDeinition(String jobName) {
		return JOBCACHE.get(jobName);
	}
	public void updateJobDeinition(JobDefinition jobDefinition) {
		JOBCACHE.put(jobDefinition.getJobName(), jobDefinition);
	}

	public void setDaemonJobFactory(DaemonJobFactory daemonJobFactory) {
		this.daemonJobFactory = daemonJobFactory;
	}

	public void setQuartzJobFactory(QuartzJobFactory quartzJobFactory) {
		this.quartzJobFactory = quartzJobFactory;
	}

	private void start() {
		if (null == jobDefinitions) {
			return;
		}
		boolean isStart = false;
		for (JobDefinition def : jobDefinitions) {
			// The state is read before tryStop because stopJob sets it to STOP; reading it
			// afterwards would skip every job.
			isStart = JobState.RUNNING == def.getState();
			// Every definition is stopped first whatever its state, and only the ones that were
			// RUNNING are started again.
			tryStop(def);
			if (!isStart) {
				LOGGER.info("job [" + def.getJobName() + " ] is stop.");
				continue;
			}
			tryStart(def);
		}
	}

	/**
	 * Logs a failed stop and returns, so one failing job does not end the loop in start.
	 */
	private void tryStop(JobDefinition def) {
		try {
			stopJob(def);
		} catch (JobException e1) {
			LOGGER.warn("Stop Job [ " + def.toString() + " ] Failed.");
		}
	}

	private void tryStart(JobDefinition def) {
		try {
			startJob(def);
		} catch (JobException e) {
			LOGGER.warn("Start Job [ " + def.toString() + " ] Failed.", e);
		}
	}

	public <T extends JobDefinition> void startJob(T jobDefinition) throws JobException {

		if (null == jobDefinition) {
			LOGGER.warn("jobDefinition is null.");
			return;
		}
		// A null job means the definition is neither a daemon nor a Quartz definition; it is
		// logged and nothing is changed.
		Job<?> job = createJob(jobDefinition);

		if (null == job) {
			LOGGER.warn("Job [ " + ReflectionToStringBuilder.toString(jobDefinition) + " ] create failed");
			return;
		}
		LOGGER.info("Start Job [ " + jobDefinition.getJobName() + " ] ");
		// The cache is updated before job.start, but the state becomes RUNNING only after start
		// returns without throwing.
		JOBCACHE.put(jobDefinition.getJobName(), jobDefinition);
		job.start();
		jobDefinition.setState(JobState.RUNNING);

	}

	public <T extends JobDefinition> void stopJob(T jobDefinition) throws JobException {
		if (null == jobDefinition) {
			LOGGER.warn("jobDefinition is null.");
			return;
		}
		// A fresh job object is built from the definition for stopping too; no handle from
		// startJob is kept.
		Job<?> job = createJob(jobDefinition);
		if (null == job) {
			LOGGER.warn("Job [ " + ReflectionToStringBuilder.toString(jobDefinition) + " ] create failed");
			return;
		}
		LOGGER.info("Stop Job [ " + jobDefinition.getJobName() + " ] ");
		job.stop();
		jobDefinition.setState(JobState.STOP);
		JOBCACHE.put(jobDefinition.getJobName(), jobDefinition);

	}

	@SuppressWarnings("unchecked")
	private  <T extends JobDefinition> Job<?> createJob(T jobDefinition) throws JobException {

		Job<?> job = null;
		// The factory is chosen by the definition's runtime class, not by its job type field, and
		// any other class yields null.
		if (jobDefinition instanceof DaemonJobDefinition) {
			job = daemonJobFactory.newJob((DaemonJobDefinition) jobDefinition);
		} else if (jobDefinition instanceof QuartzJobDefinition) {
			job = quartzJobFactory.newJob((QuartzJobDefinition) jobDefinition);
		}
		
		return  job;
	}
	

}
