/*
 * Base class for the code a scheduled job runs, with default interceptor callbacks and helpers
 * that build, finish and persist an execution record. The stored definition is used only for its
 * job name. getJobDefinition looks up the current definition in JobManager on every call, so
 * setJobDefinition must run before any helper is used. createJobExecuteRecord stamps the start of
 * a run. doRecord, called afterwards, fills in the duration and the success flag and saves the
 * runtime info and the record through JobService.
 */
package pw.jalvaro.common.job;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.manage.JobManager;
import pw.jalvaro.common.job.manage.service.JobService;
import pw.jalvaro.core.utils.EnvironmentUtils;

/**
 * 计划任务 抽象任务封装 任务拦截器。 所有定时任务【JobTask】以【JobTask】存在
 * 
 */
public abstract class JobTask<T extends JobDefinition> implements JobInterceptor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JobTask.class);
    
    /**
     * 任务定义
     */
    private T jobDefinition;
    
    /**
     * 重写父类方法， 任务调度前调用
     * 
     * @param context 上下文
     * @param jobExecuteRecord 实行任务时保存
     */
    @Override
    public void preHandle(JobExecuteContext context, JobExecuteRecord jobExecuteRecord)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("do nothing");
        }
    }
    
    /**
     * 重写父类方法，任务调度后调用
     * 
     * @param context 任务上下文
     * @param jobExecuteRecord 实行任务时保存
     */
    @Override
    public void afterCompletion(JobExecuteContext context, JobExecuteRecord jobExecuteRecord)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("do nothing");
        }
    }
    
    /**
     * 重写父类方法，任务调度异常时调用
     * 
     * @param context 任务上下文
     * @param jobExecuteRecord 实行任务时保存
     * @param exception 异常
     */
    @Override
    public void handleException(JobExecuteContext context, JobExecuteRecord jobExecuteRecord, Throwable exception)
    {
        // Only an undecided result is marked as failed, and the exception message becomes the
        // output only when none was set, so values the task set itself are kept.
        if (null == jobExecuteRecord.isSuccess())
        {
            jobExecuteRecord.setSuccess(false);
        }
        
        if (StringUtils.isBlank(jobExecuteRecord.getOutput()))
        {
            jobExecuteRecord.setOutput(exception.getMessage());
        }
        
        LOGGER.error("job [ {} ] execute failed . cause by exception [ {} ]", context.getJobDefinition().getJobName(),
                exception.getMessage());
    }
    
    /**
     * 获取任务定义
     * 
     * @return 任务定义
     * @see JobManager#getJobDeinition(String)
     */
    @SuppressWarnings("unchecked")
    public T getJobDefinition()
    {
        // Uses the field only for its job name, so a null field throws NullPointerException here.
        // The returned definition is whatever JobManager holds under that name.
        return (T) JobManager.getJobDeinition(jobDefinition.getJobName());
    }
    
    /**
     * 获取参数
     * 
     * @return 参数内容
     */
    public String getParameter()
    {
        // Reads the definition held by JobManager, so an updated parameter reaches a running task.
        return null == jobDefinition ? null : getJobDefinition().getParameter();
    }
    
    /**
     * 任务定义设置
     * 
     * @param jobDefinition 任务定义
     */
    public void setJobDefinition(T jobDefinition)
    {
        this.jobDefinition = jobDefinition;
    }
    
    /**
     * 获取任务服务
     * 
     * @return 任务服务
     */
    public JobService getJobService()
    {
        return JobManager.getJobService();
    }
    
    /**
     * 创建任务执行信息记录
     *
     * @return 任务执行记录
     */
    protected JobExecuteRecord createJobExecuteRecord()
    {
        // The start time is taken in epoch milliseconds because doRecord subtracts it to get the
        // run length.
        JobExecuteRecord jobExecuteRecord = new JobExecuteRecord(getJobDefinition().getModel(), getJobDefinition()
                .getJobName());
        
        jobExecuteRecord.setExecuteTime(System.currentTimeMillis());
        jobExecuteRecord.setExecuteMachine(EnvironmentUtils.getHostName());
        return jobExecuteRecord;
    }
    
    /**
     * 创建任务运行信息
     *
     * @return 任务运行信息
     */
    protected JobRuntimeInfo createJobRuntimeInfo()
    {
        JobRuntimeInfo jobRuntimeInfo = new JobRuntimeInfo(getJobDefinition().getModel(), getJobDefinition()
                .getJobName());
        
        jobRuntimeInfo.setJobName(getJobDefinition().getJobName());
        return jobRuntimeInfo;
    }
    
    /**
     * 完成对任务执行记录
     *
     * @param jobExecuteRecord 任务执行记录
     */
    protected void doRecord(JobExecuteRecord jobExecuteRecord)
    {
        try
        {
            // Elapsed milliseconds since the record was created. For example, an executeTime of
            // 1000 and a current time of 1250 give times of 250.
            jobExecuteRecord.setTimes(System.currentTimeMillis() - jobExecuteRecord.getExecuteTime());
            
            // A run whose result was never set counts as successful. A result already set, such as
            // the false stored by handleException, is kept.
            if (null == jobExecuteRecord.isSuccess())
            {
                jobExecuteRecord.setSuccess(true);
            }
            
            JobRuntimeInfo jobRuntimeInfo = createJobRuntimeInfo();
            jobRuntimeInfo.setLastResult(jobExecuteRecord.isSuccess());
            getJobService().updateJobRuntimeInfo(jobRuntimeInfo);
            
            getJobService().createJobExecuteRecord(getJobDefinition(), jobExecuteRecord);
        }
        catch (Exception e)
        {
            // Any failure while saving is logged and swallowed, so recording problems never reach
            // the running task.
            LOGGER.error("record failed. {} ", e.getMessage());
        }
        
    }
}
