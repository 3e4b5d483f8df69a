package pw.jalvaro.common.job;

import pw.jalvaro.common.job.exception.JobException;

/**
 * 任务工厂
 * 
 */
public interface JobFactory<T extends JobDefinition>
{
    /**
     * 创建一个Job
     * 
     * @return job
     */
    Job<T> newJob(T jobDefinition) throws JobException;
}
