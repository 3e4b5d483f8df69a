/*
 * Implements job management on top of JobDao. Most methods first turn a blank model into
 * defaultModelName through getModel, then read or write definitions, runtime info and execution
 * records for that model and job name. Quartz and daemon definitions use separate DAO methods:
 * writes pick one by instanceof, reads pick one by the stored JobType. Write methods run in Spring
 * transactions that roll back on any Exception. Nested calls, such as createQuartzJob into
 * createJob, run inside the caller's transaction. Execution record ids come from the injected
 * JobExecuteRecordIdService, not from the insert.
 */
package pw.jalvaro.common.job.manage.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.exception.BadJobTypeException;
import pw.jalvaro.common.job.exception.JobAleardyExistsException;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.manage.dao.JobDao;
import pw.jalvaro.common.job.manage.service.JobExecuteRecordIdService;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;

public class JobServiceImpl implements JobService
{
    private final static Logger LOGGER = LoggerFactory.getLogger(JobServiceImpl.class);

    private JobDao jobDao;

    private JobExecuteRecordIdService jobExecuteRecordIdService;

    /**
     * getModel returns this whenever a caller passes a null, empty or whitespace-only model. The
     * createQuartzJob overload without a model also uses it.
     */
    private String defaultModelName;

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public <T extends JobDefinition> T createJob(T jobDefinition)
        throws JobAleardyExistsException
    {
        // 检查
        JobDefinition job = selectJobDefinition(jobDefinition.getModel(), jobDefinition.getJobName());
        // The duplicate check runs before the model is set on the definition. selectJobDefinition
        // resolves a blank model itself, so the check and the insert use the same model.
        if (null != job)
        {
            String message = "job [ " + jobDefinition.getJobName() + " already exist.";
            LOGGER.error(message);
            throw new JobAleardyExistsException(message);
        }
        // 插入任务定义
        jobDefinition.setModel(getModel(jobDefinition.getModel()));
        // A definition that is neither Quartz nor daemon stores no definition, yet it still gets a
        // runtime info record below.
        if (jobDefinition instanceof QuartzJobDefinition)
        {
            jobDao.insertQuartzJobDefinition((QuartzJobDefinition)jobDefinition);
        } else if (jobDefinition instanceof DaemonJobDefinition)
        {
            jobDao.insertDaemonJobDefinition((DaemonJobDefinition)jobDefinition);
        }

        // 创建任务状态记录
        // The runtime info is keyed by the resolved model and the job name. deleteJob removes it
        // together with the definition.
        JobRuntimeInfo jobRuntimeInfo = new JobRuntimeInfo(jobDefinition.getModel(), jobDefinition.getJobName());
        jobRuntimeInfo.setJobName(jobDefinition.getJobName());
        jobDao.insertJobRuntimeInfo(jobRuntimeInfo);
        LOGGER.info("create new job[" + ReflectionToStringBuilder.toString(jobDefinition) + " ]");
        return jobDefinition;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public QuartzJobDefinition createQuartzJob(String jobName, String description, String beanName, String parameter,
        JobType jobType, String cron, boolean pauseAble)
        throws JobException
    {
        return createQuartzJob(defaultModelName, jobName, description, beanName, parameter, jobType, cron, pauseAble);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public QuartzJobDefinition createQuartzJob(String model, String jobName, String description, String beanName,
        String parameter, JobType jobType, String cron, boolean pauseAble)
        throws JobException
    {
        // Only Cron and ClusterCron get through. A daemon type, or a null jobType, throws
        // BadJobTypeException.
        if (JobType.Cron != jobType && JobType.ClusterCron != jobType)
        {
            LOGGER.error("job type failed.");
            throw new BadJobTypeException();
        }
        // New Quartz jobs start in STOP state. createJob then rejects a duplicate name and stores
        // the definition and its runtime info.
        QuartzJobDefinition jobDefinition = new QuartzJobDefinition(getModel(model), jobName);

        jobDefinition.setDescription(description);
        jobDefinition.setBeanName(beanName);
        jobDefinition.setParameter(parameter);
        jobDefinition.setJobType(jobType);
        jobDefinition.setState(JobState.STOP);
        jobDefinition.setPauseAble(pauseAble);
        jobDefinition.setCron(cron);

        return createJob(jobDefinition);
    }

    @Override
    public JobDefinition selectJobDefinition(String pModel, String jobName)
    {
        String model = getModel(pModel);
        // The stored JobType decides which DAO query loads the definition. A null type means no
        // such job, so the method returns null.
        JobType jobType = jobDao.selectJobType(model, jobName);
        if (null == jobType)
        {
            return null;
        }

        // Every other type, Cron and ClusterCron included, is loaded as a Quartz definition.
        if (JobType.Daemon == jobType || JobType.ClusterDaemon == jobType)
        {
            return jobDao.selectDaemonJobDefinition(model, jobName);
        } else
        {
            return jobDao.selectQuartzJobDefinition(model, jobName);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteJob(String pModel, String jobName)
    {
        String model = getModel(pModel);
        // The definition, runtime info and execution records are removed in one transaction, so a
        // failure in any of the three rolls back all of them.
        jobDao.deleteJobDefinition(model, jobName);
        jobDao.deleteJobRuntimeInfo(model, jobName);
        jobDao.deleteJobExecuteRecord(model, jobName);
        LOGGER.info("delete job[" + jobName + " ]");
    }

    @Override
    public List<JobDefinition> listAllJobDefinition(String pModel)
    {
        String model = getModel(pModel);
        // The result is always a new list: Quartz definitions first, then daemon ones.
        List<JobDefinition> jobDefinitions = new ArrayList<JobDefinition>(1);
        jobDefinitions.addAll(jobDao.listAllQuartzJobDefinition(model));
        jobDefinitions.addAll(jobDao.listAllDaemonJobDefinition(model));
        return jobDefinitions;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateJobDefinition(String pModel, String jobName, JobDefinition jobDefinition)
        throws JobAleardyExistsException
    {
        String model = getModel(pModel);
        // jobName改变，要查看新的jobName是否已经存在
        if (!jobName.equalsIgnoreCase(jobDefinition.getJobName()))
        {
            JobDefinition job = selectJobDefinition(model, jobDefinition.getJobName());
            if (null != job)
            {
                String message = "job [ " + jobDefinition.getJobName() + " already exist.";
                LOGGER.error(message);
                throw new JobAleardyExistsException(message);
            }
        }
        // The DAO finds the row by the old jobName, and the new name travels inside jobDefinition.
        // A definition of neither subtype changes nothing.
        if (jobDefinition instanceof QuartzJobDefinition)
        {
            jobDao.updateQuartzJobDefinition(model, jobName, (QuartzJobDefinition)jobDefinition);
        } else if (jobDefinition instanceof DaemonJobDefinition)
        {
            jobDao.updateDaemonJobDefinition(model, jobName, (DaemonJobDefinition)jobDefinition);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateJobRuntimeInfo(JobRuntimeInfo jobRuntimeInfo)
    {
        // No model defaulting happens here, so jobRuntimeInfo must already carry its model and job
        // name.
        jobDao.updateJobRuntimeInfo(jobRuntimeInfo);
    }

    @Override
    public JobRuntimeInfo selectJobRuntimeInfo(String pModel, String jobName)
    {
        String model = getModel(pModel);
        return jobDao.selectJobRuntimeInfo(model, jobName);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public JobExecuteRecord createJobExecuteRecord(JobDefinition jobDefinition, JobExecuteRecord jobExecuteRecord)
    {
        // The id service sets the id on the caller's own record, and that same record is returned
        // after the insert. jobDefinition is not read.
        jobExecuteRecord.setId(jobExecuteRecordIdService.getNextId());
        jobDao.insertJobExecuteRecord(jobExecuteRecord);
        LOGGER.debug("create JobExecuteRecord [ " + ReflectionToStringBuilder.toString(jobExecuteRecord) + " ] ");

        return jobExecuteRecord;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteRedundantJobExecuteRecord(JobDefinition jobDefinition)
    {
        // 参数为一个列表中jobDefinition的范围，而非界定具体jobName的范围。要获得界定具体jobName的健值最小范围
        long minId = jobDao.queryMinExecuteRecordId(jobDefinition.getModel(), jobDefinition.getJobName(),
            jobDefinition.getRecordNumber());
        // A negative result from queryMinExecuteRecordId skips deletion. Otherwise minId, worked
        // out from the definition's recordNumber, is the bound for this job's delete. The
        // definition's own model is used without defaulting.
        if (minId >= 0)
        {
            LOGGER.debug("deleteRedundantJobExecuteRecord [ " + jobDefinition.getJobName() + ", " + minId + " ]");
            jobDao.deleteRedundantJobExecuteRecord(jobDefinition.getModel(), jobDefinition.getJobName(), minId);
        }
    }

    @Override
    public List<JobExecuteRecord> listJobExecuteRecord(String pModel, String jobName)
    {
        String model = getModel(pModel);
        JobDefinition jobDefinition = selectJobDefinition(model, jobName);
        // An unknown job returns null rather than an empty list, so callers must check for null
        // before iterating.
        if (null == jobDefinition)
        {
            LOGGER.warn("job [ " + jobName + " ] is not exists.");
            return null;
        }
        return jobDao.listJobExecuteRecord(model, jobName, jobDefinition.getRecordNumber());
    }

    public void setJobDao(JobDao jobDao)
    {
        this.jobDao = jobDao;
    }

    public void setJobExecuteRecordIdService(JobExecuteRecordIdService jobExecuteRecordIdService)
    {
        this.jobExecuteRecordIdService = jobExecuteRecordIdService;
    }

    @Override
    public String getDefaultModelName()
    {
        return defaultModelName;
    }

    public void setDefaultModelName(String defaultModelName)
    {
        this.defaultModelName = defaultModelName;
    }

    /**
     * Null, empty and whitespace-only names are treated alike: getModel(" ") returns
     * defaultModelName, while getModel("a") returns "a" unchanged.
     */
    private String getModel(String model)
    {
        if (StringUtils.isBlank(model))
        {
            return defaultModelName;
        }
        return model;
    }
}
