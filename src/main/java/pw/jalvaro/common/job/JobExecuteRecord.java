/*
 * Mutable record of one run of a job, keyed by model and jobName. It holds when the run started,
 * on which machine, how long it took, whether it succeeded and its output. Success is a Boolean,
 * so a record can exist before its result is known.
 */
package pw.jalvaro.common.job;

/**
 * 任务的一次执行记录
 */
public class JobExecuteRecord
{
    /** 记录id，由JobExecuteRecordIdService分配 */
    private long id;
    
    /** 模块名称 */
    private String model;
    
    /** 任务名 */
    private String jobName;
    
    /** 开始执行的时间，毫秒 */
    private long executeTime;
    
    /** 执行任务的机器 */
    private String executeMachine;
    
    /** 执行耗时，毫秒 */
    private long times;
    
    /** 执行结果，null表示尚未给出结果 */
    private Boolean success;
    
    /** 输出信息 */
    private String output;
    
    public JobExecuteRecord()
    {
    }
    
    /**
     * Leaves id, executeTime and times at 0 until the setters fill them.
     */
    public JobExecuteRecord(String model, String jobName)
    {
        this.model = model;
        this.jobName = jobName;
    }
    
    public long getId()
    {
        return id;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    public String getModel()
    {
        return model;
    }
    
    public void setModel(String model)
    {
        this.model = model;
    }
    
    public String getJobName()
    {
        return jobName;
    }
    
    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }
    
    public long getExecuteTime()
    {
        return executeTime;
    }
    
    public void setExecuteTime(long executeTime)
    {
        this.executeTime = executeTime;
    }
    
    public String getExecuteMachine()
    {
        return executeMachine;
    }
    
    public void setExecuteMachine(String executeMachine)
    {
        this.executeMachine = executeMachine;
    }
    
    public long getTimes()
    {
        return times;
    }
    
    public void setTimes(long times)
    {
        this.times = times;
    }
    
    /**
     * Returns the stored Boolean, which is null before a result is set; unboxing it directly then
     * throws NullPointerException. Because the type is Boolean and not boolean, JavaBeans
     * introspection does not treat this method as the property's getter.
     */
    public Boolean isSuccess()
    {
        return success;
    }
    
    public void setSuccess(Boolean success)
    {
        this.success = success;
    }
    
    public String getOutput()
    {
        return output;
    }
    
    public void setOutput(String output)
    {
        this.output = output;
    }
}
