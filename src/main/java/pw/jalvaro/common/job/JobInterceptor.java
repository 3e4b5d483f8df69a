package pw.jalvaro.common.job;

/**
 * 任务拦截器
 * 
 */
public interface JobInterceptor
{
    /**
     * 任务调度前调用
     * 
     * @param context 上下文
     * @param jobExecuteRecord 任务记录
     */
    void preHandle(JobExecuteContext context, JobExecuteRecord jobExecuteRecord);
    
    /**
     * 任务调度结束时调用
     * 
     * @param context 上下文
     * @param jobExecuteRecord 任务记录
     */
    void afterCompletion(JobExecuteContext context, JobExecuteRecord jobExecuteRecord);
    
    /**
     * 任务调度异常时调用
     * 
     * @param context 上下文
     * @param jobExecuteRecord 任务记录
     */
    void handleException(JobExecuteContext context, JobExecuteRecord jobExecuteRecord, Throwable exception);
}
