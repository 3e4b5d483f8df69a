package pw.jalvaro.common.job;

/**
 * 交给ThreadPool异步执行的任务
 */
public abstract class Task
{
    /**
     * 执行任务，在线程池的工作线程中调用
     */
    public abstract void execute();
    
    /**
     * 任务名称，用于日志
     * 
     * @return 名称
     */
    public abstract String getName();
}
