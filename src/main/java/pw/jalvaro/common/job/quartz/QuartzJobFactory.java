/*
 * Creates a QuartzJob for a definition, bound to the scheduler that the injected
 * QuartzSchedulerFactory returns for the job's type, so Cron and ClusterCron jobs can land on
 * different schedulers.
 */
package pw.jalvaro.common.job.quartz;

import pw.jalvaro.common.job.JobFactory;
import pw.jalvaro.common.job.exception.JobException;

/**
 * quartz job工厂类
 * 
 */
public class QuartzJobFactory implements JobFactory<QuartzJobDefinition> {

    private QuartzSchedulerFactory quartzSchedulerFactory;

    @Override
    public QuartzJob newJob(QuartzJobDefinition jobDefinition) throws JobException {
        // The factory must be set before newJob is called; otherwise every call fails with
        // IllegalStateException.
        if (quartzSchedulerFactory == null) {
            throw new IllegalStateException("quartzSchedulerFactory is not setted");
        }

        return new QuartzJob(quartzSchedulerFactory.getScheduler(jobDefinition.getJobType()),
                jobDefinition);
    }

    public QuartzSchedulerFactory getQuartzSchedulerFactory() {
        return quartzSchedulerFactory;
    }

    /**
     * @param quartzSchedulerFactory
     *            要设置的 quartzSchedulerFactory
     */
    public void setQuartzSchedulerFactory(QuartzSchedulerFactory quartzSchedulerFactory) {
        this.quartzSchedulerFactory = quartzSchedulerFactory;
    }
}
