/*
 * Job management contract: create, read, update and delete job definitions by model and job name,
 * keep one runtime info per job, and write, list and prune execution records. Quartz jobs have two
 * create overloads, one taking an explicit model and one without. getDefaultModelName exposes the
 * service's fallback model.
 */
package pw.jalvaro.common.job.manage.service;

import java.util.List;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.exception.JobAleardyExistsException;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;

/**
 * <p>
 * 功能描述：任务管理服务
 * </p>
 * 
 */
public interface JobService
{

    <T extends JobDefinition> T createJob(T jobDefinition) throws JobAleardyExistsException;

    QuartzJobDefinition createQuartzJob(String jobName, String description, String beanName, String parameter,
        JobType jobType, String cron, boolean pauseAble)
        throws JobException;

    QuartzJobDefinition createQuartzJob(String model, String jobName, String description, String beanName,
        String parameter, JobType jobType, String cron, boolean pauseAble)
        throws JobException;

    JobDefinition selectJobDefinition(String model, String jobName);

    void deleteJob(String model, String jobName);

    List<JobDefinition> listAllJobDefinition(String model);

    void updateJobDefinition(String model, String jobName, JobDefinition jobDefinition)
        throws JobAleardyExistsException;

    void updateJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo);

    JobRuntimeInfo selectJobRuntimeInfo(String model, String jobName);

    JobExecuteRecord createJobExecuteRecord(JobDefinition jobDefinition, JobExecuteRecord jobExecuteRecord);

    List<JobExecuteRecord> listJobExecuteRecord(String model, String jobName);

    /**
     * ClearRedundantJobExecuteRecordJob calls this once for each definition returned by
     * listAllJobDefinition.
     */
    void deleteRedundantJobExecuteRecord(JobDefinition jobDefinition);

    String getDefaultModelName();
}
