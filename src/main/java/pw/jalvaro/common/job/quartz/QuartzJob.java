/*
 * Puts a QuartzJobDefinition on the scheduler, or takes it off, keyed by the job name within the
 * scheduler's instance-id group. start picks the executor class from the job type, stores the
 * definition in the JobDetail for that executor to read, and attaches a cron trigger. stop pauses
 * and deletes the same key. The definition's state is updated only when the scheduler call
 * succeeds.
 */
package pw.jalvaro.common.job.quartz;

import java.util.Calendar;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.Job;
import pw.jalvaro.common.job.JobConstants;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.exception.JobException;

/**
 * Quartz定时任务
 * <p>
 * Binds a QuartzJobDefinition to one Quartz scheduler. Jobs and triggers are keyed by job name,
 * grouped under the scheduler instance id.
 */
public class QuartzJob extends Job<QuartzJobDefinition> {

    /** 版本 */
    private static final long serialVersionUID = -1040800477038360980L;

    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzJob.class);

    /**
     * Set by the public constructor, which is the only way to build this class; both the job key
     * and the trigger key are derived from it.
     */
    private Scheduler scheduler;

    public QuartzJob(Scheduler scheduler, QuartzJobDefinition jobDefinition) {
        this(jobDefinition);
        this.scheduler = scheduler;
    }

    private QuartzJob(QuartzJobDefinition jobDefinition) {
        super(jobDefinition);
    }

    @Override
    public void start() throws JobException {
        try {
            // Starting a name that is already scheduled only logs a warning: nothing is
            // rescheduled and the state stays as it was.
            if (!scheduler.checkExists(new JobKey(getJobDefinition().getJobName(), scheduler
                    .getSchedulerInstanceId()))) {

                JobDetail jobDetail = null;
                // Cron runs on the single-node executor and ClusterCron on the locked cluster
                // executor; any other type returns with only a warning.
                if (JobType.Cron == getJobDefinition().getJobType()) {
                    jobDetail = JobBuilder.newJob(QuartzJobExecutor.class)
                            .withIdentity(getJobDefinition().getJobName(),
                                    scheduler.getSchedulerInstanceId())
                            .withDescription(getJobDefinition().getJobName()).requestRecovery(false)
                            .build();
                } else if (JobType.ClusterCron == getJobDefinition().getJobType()) {
                    jobDetail = JobBuilder.newJob(ClusterQuartzJobExecutor.class)
                            .withIdentity(getJobDefinition().getJobName(),
                                    scheduler.getSchedulerInstanceId())
                            .withDescription(getJobDefinition().getJobName()).requestRecovery(false)
                            .build();
                } else {
                    LOGGER.warn("bad job type for job [ {} ]", getJobDefinition().getJobName());
                    return;
                }
                // Both executors read the definition from this entry, and without it they log and
                // return without running anything.
                jobDetail.getJobDataMap().put(JobConstants.JOB_DEFINITION, getJobDefinition());

                // The trigger's first possible fire is at least 30 seconds after start, even when
                // the cron expression matches sooner.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, 30);

                // Misfires are set to do nothing, so fire times missed while the scheduler was
                // busy or down are skipped rather than run late.
                CronTrigger trigger = TriggerBuilder
                        .newTrigger()
                        .withIdentity(getJobDefinition().getJobName(),
                                scheduler.getSchedulerInstanceId())
                        .withSchedule(
                                CronScheduleBuilder
                                        .cronSchedule(getJobDefinition().getCron())
                                        .withMisfireHandlingInstructionDoNothing()).startAt(cal.getTime())
                        .build();
                scheduler.scheduleJob(jobDetail, trigger);
                // Reached only after scheduleJob returns, so a SchedulerException leaves the state
                // unchanged.
                getJobDefinition().setState(JobState.RUNNING);
            } else {
                LOGGER.warn("===============================");
                LOGGER.warn("job [ " + getJobDefinition().getJobName() + "] aleardy running.");
                LOGGER.warn("===============================");
            }
        } catch (SchedulerException e) {
            throw new JobException(e);
        }
    }

    @Override
    public void stop() throws JobException {
        try {
            JobKey jobKey = new JobKey(getJobDefinition().getJobName(),
                    scheduler.getSchedulerInstanceId());

            if (scheduler.checkExists(jobKey)) {
                try {
                    // The job is paused before deletion, and the state becomes STOP only after
                    // both calls succeed.
                    scheduler.pauseJob(jobKey);
                    scheduler.deleteJob(jobKey);
                } catch (SchedulerException e) {
                    throw new JobException(e);
                }
                getJobDefinition().setState(JobState.STOP);
            } else {
                LOGGER.warn("===============================");
                LOGGER.warn("job [ " + getJobDefinition().getJobName() + "] not running.");
                LOGGER.warn("===============================");
            }
        } catch (SchedulerException e) {
            throw new JobException(e);
        }
    }
}
