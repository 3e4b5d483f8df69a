/*
 * Abstract base for a schedulable job bound to one definition of type T, which it keeps for its
 * whole life. Subclasses decide how start and stop drive the job and report failures with
 * JobException.
 */
package pw.jalvaro.common.job;

import java.io.Serializable;

import pw.jalvaro.common.job.exception.JobException;

/**
 * 所有定时任务【JobTask】的抽象封装
 * 
 */
public abstract class Job<T extends JobDefinition> implements Serializable
{
    private static final long serialVersionUID = -601089144764234570L;
    
    /**
     *
     * 创建Job
     */
    public Job(T jobDefinition)
    {
        this.jobDefinition = jobDefinition;
    }
    
    /**
     * 任务定义
     */
    private T jobDefinition;
    
    /**
     * 获取任务定义
     * 
     * @return 任务定义
     */
    public T getJobDefinition()
    {
        return jobDefinition;
    }
    
    /**
     * 启动任务
     */
    public abstract void start() throws JobException;
    
    /**
     * 停止任务
     */
    public abstract void stop() throws JobException;
}
