/*
 * Quartz task that prunes execution records: it lists every job definition under the model given
 * by the task parameter, then asks JobService to delete each job's redundant execution records. A
 * null list ends the run quietly. setJobService must be called before doTask, or the task throws
 * IllegalStateException.
 */
package pw.jalvaro.common.job.manage.service;

import java.util.List;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.quartz.QuartzJobTask;

/**
 * <p>
 * 功能描述：清除冗余的任务执行记录的任务
 * </p>
 * 
 */
public class ClearRedundantJobExecuteRecordJob extends QuartzJobTask
{

    /**
     * Being transient, this reference is dropped by Java serialization and is null again
     * afterwards until setJobService runs.
     */
    private transient JobService jobService;

    @Override
    public void doTask(JobExecuteContext jobExecuteContext, JobExecuteRecord currentRecord)
    {
        if (null == jobService)
        {
            throw new IllegalStateException("jobService is not setted");
        }
        List<JobDefinition> all = jobService.listAllJobDefinition(getParameter());
        if (null == all)
        {
            return;
        }
        for (JobDefinition jobDefinition : all)
        {
            jobService.deleteRedundantJobExecuteRecord(jobDefinition);
        }
    }

    /**
     * jobService
     * 
     * @param jobService
     */
    public void setJobService(JobService jobService)
    {
        this.jobService = jobService;
    }
}
