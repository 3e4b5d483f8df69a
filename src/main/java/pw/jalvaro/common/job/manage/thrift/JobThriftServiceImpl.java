/*
 * Exposes job management over Thrift by turning JobInfo requests into calls on a JobScheduler and
 * reads from a JobService, then turning the results back into Thrift objects. Create and update
 * build a new definition from the request with transJobInfoToJobDefinition. Start and stop load
 * the stored definition first, through getAndCheckJobDefinition. Every method works under the
 * JobService's default model name, whatever model the request carries. Job failures are logged and
 * rethrown as TException, so clients only ever see Thrift errors.
 */
package pw.jalvaro.common.job.manage.thrift;

import com.huawei.sharedrive.common.job.thrift.JobInfo;
import com.huawei.sharedrive.common.job.thrift.JobThriftService;
import com.huawei.sharedrive.common.job.thrift.ThriftJobExecuteRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.JobDefinitionProperty;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobRuntimeInfo;
import pw.jalvaro.common.job.JobState;
import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.daemon.DaemonJobDefinition;
import pw.jalvaro.common.job.exception.JobAleardyExistsException;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.manage.JobScheduler;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.common.job.quartz.QuartzJobDefinition;
import pw.jalvaro.core.utils.MethodLogAble;

/**
 * job操作接口
 * 
 */
public class JobThriftServiceImpl implements JobThriftService.Iface {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobThriftServiceImpl.class);

    /**
     * Runs create, start, stop and update; it is injected through setJobScheduler, and no method
     * checks it for null.
     */
    private JobScheduler jobScheduler;

    /**
     * Supplies the default model name used by every method, and reads stored definitions, runtime
     * counters and execute records.
     */
    private JobService jobService;

    @Override
    @MethodLogAble(newLogId = true)
    public JobInfo createJob(JobInfo jobInfo) throws TException {
        try {
            // The request object itself is returned, with its job name taken from the built
            // definition and its model replaced by the service's default; its other fields stay as
            // sent.
            JobDefinition jobDefinition = transJobInfoToJobDefinition(jobInfo);

            jobScheduler.createJob(jobDefinition);

            jobInfo.setJobName(jobDefinition.getJobName());
            jobInfo.setModel(jobService.getDefaultModelName());
            return jobInfo;
        } catch (JobAleardyExistsException e) {
            // Only the already-exists case is converted here; an unknown job type fails earlier
            // with a TException from transJobInfoToJobDefinition.
            LOGGER.error(e.getMessage());
            throw new TException(e);
        }
    }

    @Override
    @MethodLogAble(newLogId = true)
    public List<JobInfo> listAllJobDetail() throws TException {
        // Only definitions stored under the default model are listed, so jobs kept under any other
        // model do not appear.
        List<JobDefinition> jobDefinitions = jobService.listAllJobDefinition(jobService
                .getDefaultModelName());

        List<JobInfo> jobInfos = new ArrayList<JobInfo>(jobDefinitions.size());

        JobInfo jobInfo = null;
        JobRuntimeInfo jobRuntimeInfo = null;
        for (JobDefinition jobDefinition : jobDefinitions) {
            jobRuntimeInfo = jobService.selectJobRuntimeInfo(jobDefinition.getModel(),
                    jobDefinition.getJobName());

            // A job without runtime info is still reported rather than skipped, with its counters
            // read from a freshly built JobRuntimeInfo.
            if (null == jobRuntimeInfo) {
                LOGGER.warn("JobRuntimeInfo is null for job [ " + jobDefinition.getJobName() + " ]");
                jobRuntimeInfo = new JobRuntimeInfo(jobDefinition.getModel(),
                        jobDefinition.getJobName());
            }

            jobInfo = new JobInfo();
            jobInfo.setModel(jobService.getDefaultModelName());

            jobInfo.setJobName(jobDefinition.getJobName());

            jobInfo.setDescription(jobDefinition.getDescription());
            jobInfo.setState(jobDefinition.getState().getCode());
            jobInfo.setBeanName(jobDefinition.getBeanName());
            jobInfo.setParameter(jobDefinition.getParameter());
            jobInfo.setJobType(jobDefinition.getJobType().getCode());
            jobInfo.setRecordNumber(jobDefinition.getRecordNumber());
            jobInfo.setPauseAble(jobDefinition.isPauseAble());
            jobInfo.setChangeAbleProperties(jobDefinition.getChangeAblePropertyNames());

            // The cron expression is filled in only for Quartz definitions and the thread number
            // only for daemon ones; any other subclass gets neither field.
            if (jobDefinition instanceof QuartzJobDefinition) {
                jobInfo.setCron(((QuartzJobDefinition) jobDefinition).getCron());
            } else if (jobDefinition instanceof DaemonJobDefinition) {
                jobInfo.setThreadNumber(((DaemonJobDefinition) jobDefinition).getThreadNumber());
            }

            jobInfo.setTotalSuccess(jobRuntimeInfo.getTotalSuccess());
            jobInfo.setTotalFailed(jobRuntimeInfo.getTotalFailed());
            jobInfo.setLastResult(jobRuntimeInfo.isLastResult());
            jobInfos.add(jobInfo);
        }
        return jobInfos;
    }

    @Override
    @MethodLogAble(newLogId = true)
    public List<ThriftJobExecuteRecord> listJobExecuteRecord(JobInfo jobInfo) throws TException {
        List<JobExecuteRecord> records = jobService.listJobExecuteRecord(
                jobService.getDefaultModelName(), jobInfo.getJobName());

        // A null from the service (an unknown job) goes out as an empty list, as Thrift cannot
        // carry a null result.
        if (null == records) {
            return new ArrayList<ThriftJobExecuteRecord>(0);
        }

        // Capacity matches the source list, so one JobInfo-sized record is built per stored record
        // and the list never grows.
        List<ThriftJobExecuteRecord> result = new ArrayList<ThriftJobExecuteRecord>(records.size());

        ThriftJobExecuteRecord r = null;

        for (JobExecuteRecord record : records) {
            r = new ThriftJobExecuteRecord();
            // The job name comes from the request rather than from the record.
            r.setJobName(jobInfo.getJobName());
            r.setIsSuccess(record.isSuccess());
            r.setTimes(record.getTimes());
            r.setExecuteTime(record.getExecuteTime());
            r.setExecuteMachine(record.getExecuteMachine());
            r.setOutput(record.getOutput());
            result.add(r);
        }

        return result;
    }

    @Override
    @MethodLogAble(newLogId = true)
    public void startJob(JobInfo jobInfo) throws TException {
        try {
            // For an unknown name the helper throws a TException with its own message, so the
            // scheduler is only ever called with a stored definition.
            JobDefinition jobDefinition = getAndCheckJobDefinition(jobInfo.getJobName());

            jobScheduler.startJob(jobDefinition);
        } catch (JobException e) {
            String message = "start job [ " + jobInfo.getJobName() + " ] failed";
            LOGGER.error(message);
            throw new TException(message, e);
        }
    }

    @Override
    @MethodLogAble(newLogId = true)
    public void stopJob(JobInfo jobInfo) throws TException {
        try {
            // Uses the same lookup as startJob, so stopping a name that was never stored fails
            // before the scheduler is reached.
            JobDefinition jobDefinition = getAndCheckJobDefinition(jobInfo.getJobName());

            jobScheduler.stopJob(jobDefinition);
        } catch (JobException e) {
            String message = "stop job [ " + jobInfo.getJobName() + " ] failed";
            LOGGER.error(message);
            throw new TException(message, e);
        }
    }

    @Override
    @MethodLogAble(newLogId = true)
    public void updateJob(String jobName, JobInfo jobInfo) throws TException {
        try {
            // The stored job is located by jobName under the default model, while the new
            // definition takes its name from jobInfo, so an update may rename the job.
            JobDefinition newJobDefinition = transJobInfoToJobDefinition(jobInfo);

            jobScheduler.updateJob(jobService.getDefaultModelName(), jobName, newJobDefinition);
        } catch (JobException e) {
            String message = "update job [ " + jobName + " ] failed";
            LOGGER.error(message);
            throw new TException(message, e);
        }
    }

    /**
     * @param jobService
     *            要设置的 jobService
     */
    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    /**
     * @return 返回 jobService
     */
    public JobService getJobService() {
        return jobService;
    }

    /**
     * @return 返回 jobScheduler
     */
    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    /**
     * @param jobScheduler
     *            要设置的 jobScheduler
     */
    public void setJobScheduler(JobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    /**
     * Builds a new definition from a request, and the parsed job type picks the subclass. Daemon
     * and ClusterDaemon get a DaemonJobDefinition carrying the thread number; any other parsed
     * type, such as Cron or ClusterCron, gets a QuartzJobDefinition carrying the cron expression.
     * The model is always the default model name, never the request's.
     */
    private JobDefinition transJobInfoToJobDefinition(JobInfo jobInfo) throws TException {
        JobType jobType = JobType.parseType(jobInfo.getJobType());

        if (null == jobType) {
            throw new TException("jobType is failed [ " + jobInfo.getJobType() + " ]");
        }

        JobDefinition jobDefinition = null;
        if (JobType.Daemon == jobType || JobType.ClusterDaemon == jobType) {
            DaemonJobDefinition daemonJobDefinition = new DaemonJobDefinition(
                    jobService.getDefaultModelName(), jobInfo.getJobName());
            daemonJobDefinition.setThreadNumber(jobInfo.getThreadNumber());
            jobDefinition = daemonJobDefinition;
        } else {
            QuartzJobDefinition quartzJobDefinition = new QuartzJobDefinition(
                    jobService.getDefaultModelName(), jobInfo.getJobName());
            quartzJobDefinition.setCron(jobInfo.getCron());
            jobDefinition = quartzJobDefinition;
        }

        jobDefinition.setDescription(jobInfo.getDescription());
        // The state code is parsed but the result is not checked here, unlike the job type above.
        jobDefinition.setState(JobState.parseStatus(jobInfo.getState()));
        jobDefinition.setBeanName(jobInfo.getBeanName());
        jobDefinition.setParameter(jobInfo.getParameter());
        jobDefinition.setJobType(JobType.parseType(jobInfo.getJobType()));
        jobDefinition.setRecordNumber(jobInfo.getRecordNumber());
        jobDefinition.setPauseAble(jobInfo.isPauseAble());
        // Property names from the request are converted back into property objects, mirroring
        // getChangeAblePropertyNames in listAllJobDetail.
        jobDefinition.setChangeAbleProperties(JobDefinitionProperty.parseToProperties(jobInfo
                .getChangeAbleProperties()));
        return jobDefinition;
    }

    /**
     * Shared lookup for startJob and stopJob: it reads the definition under the default model and
     * turns a missing one into a logged TException.
     */
    private JobDefinition getAndCheckJobDefinition(String jobName) throws TException {
        JobDefinition jobDefinition = jobService.selectJobDefinition(
                jobService.getDefaultModelName(), jobName);

        if (null == jobDefinition) {
            String message = "job [ " + jobName + " ] is not exists";
            LOGGER.warn(message);
            throw new TException(message);
        }
        return jobDefinition;
    }
}
