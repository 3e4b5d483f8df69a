/*
 * Mutable counters for one job, keyed by model and jobName: how many runs succeeded, how many
 * failed, and the last outcome. The counts start at 0 and change only through the setters.
 */
package pw.jalvaro.common.job;

/**
 * 任务运行时信息：执行成功、失败的次数以及最近一次的执行结果
 */
public class JobRuntimeInfo
{
    /** 任务名 */
    private String jobName;
    
    /** 模块名称 */
    private String model;
    
    /** 成功次数 */
    private long totalSuccess;
    
    /** 失败次数 */
    private long totalFailed;
    
    /** 最近一次的执行结果，null表示尚未执行 */
    private Boolean lastResult;
    
    public JobRuntimeInfo()
    {
    }
    
    public JobRuntimeInfo(String model, String jobName)
    {
        this.model = model;
        this.jobName = jobName;
    }
    
    public String getJobName()
    {
        return jobName;
    }
    
    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }
    
    public String getModel()
    {
        return model;
    }
    
    public void setModel(String model)
    {
        this.model = model;
    }
    
    public long getTotalSuccess()
    {
        return totalSuccess;
    }
    
    public void setTotalSuccess(long totalSuccess)
    {
        this.totalSuccess = totalSuccess;
    }
    
    public long getTotalFailed()
    {
        return totalFailed;
    }
    
    public void setTotalFailed(long totalFailed)
    {
        this.totalFailed = totalFailed;
    }
    
    /**
     * 最近一次是否执行成功；尚未执行时为false
     */
    public boolean isLastResult()
    {
        // Maps three states to two: true gives true, while false and null both give false. A
        // caller therefore cannot tell a failed job from one that has never run.
        return Boolean.TRUE.equals(lastResult);
    }
    
    public void setLastResult(Boolean lastResult)
    {
        this.lastResult = lastResult;
    }
}
