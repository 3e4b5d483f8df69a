package pw.jalvaro.common.job;

/**
 * Job使用的常量
 * 
 */
public interface JobConstants
{
    
    /**
     * 任务定义标识
     */
    String JOB_DEFINITION = "JobDefinition";
    
    
    
}
