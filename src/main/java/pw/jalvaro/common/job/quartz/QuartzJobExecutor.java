/*
 * Runs as the Quartz job for Cron-type jobs and as the base class of the cluster executor. execute
 * reads the stored definition, and doJob builds the task and runs it. A missing definition, a
 * wrong task type or any exception in the task ends with a log entry, never an exception thrown to
 * Quartz.
 */
package pw.jalvaro.common.job.quartz;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobConstants;
import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobTask;
import pw.jalvaro.common.job.JobTaskFactory;
import pw.jalvaro.core.log.LoggerUtil;

/**
 * 定时任务
 * <p>
 * Quartz entry point for a single-node cron job. With DisallowConcurrentExecution, runs of the
 * same JobKey never overlap on one scheduler.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class QuartzJobExecutor implements Job, Serializable {

    /** 版本 */
    private static final long serialVersionUID = -8970908900705824356L;

    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzJobExecutor.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
    	// Registers the thread-local log before anything else on this Quartz worker thread logs.
    	LoggerUtil.regiestThreadLocalLog();
        JobDefinition jobDefinition = (JobDefinition) (context.getJobDetail().getJobDataMap()
                .get(JobConstants.JOB_DEFINITION));

        // Without a definition the method logs the context and returns normally, so Quartz records
        // no failure.
        if (null == jobDefinition) {
            LOGGER.warn("jobDefinition is null: {}. ",
                    ReflectionToStringBuilder.toString(context));
            return;
        }

        LOGGER.info("start execute job [{}] ", jobDefinition.getJobName());
        doJob(context, jobDefinition);
    }

    /**
     * Protected so the cluster executor can call it once it holds the lock and has written its
     * mark.
     */
    protected void doJob(JobExecutionContext context, JobDefinition jobDefinition) {
        String beanName = jobDefinition.getBeanName();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Job:" + context.getJobDetail().getDescription()
                    + "-- Start invoke[beanName:" + beanName + ']');
        }

        try {

            // A task is created from the definition on every fire, not kept between runs.
            JobTask<?> jobTask = JobTaskFactory.createJobTask(jobDefinition);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("jobTask is:" + jobTask);
            }

            // Any other JobTask subclass produced for this definition is logged as illegal and not
            // run.
            if (!(jobTask instanceof QuartzJobTask)) {
                LOGGER.warn("Bean For Job [ "
                        + context.getJobDetail().getDescription()
                        + " ] Is Illegal. Executor For QuartzJob Must Extends From QuartzJobTask");
                return;
            }

            QuartzJobTask task = (QuartzJobTask) jobTask;

            task.execute();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Job:" + context.getJobDetail().getDescription() + "--End");
            }
        } catch (Exception e) {
            LOGGER.error("task[jobName:" + context.getJobDetail().getDescription() + ", beanName:"
                    + beanName, e);
        }
    }

}
