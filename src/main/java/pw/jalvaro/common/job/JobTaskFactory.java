/*
 * Turns a job definition into a ready JobTask by asking the configured BeanFactory for the
 * instance and attaching the definition to it. setBeanFactory must run before createJobTask, which
 * uses the factory without a null check.
 */
package pw.jalvaro.common.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务代理处理。此工厂的作用在于将job task 与任务定义数据结合到一起。以便于实行时获取相关信息。 </br>
 */
public final class JobTaskFactory
{
    private JobTaskFactory()
    {
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JobTaskFactory.class);
    
    private static BeanFactory beanFactory;
    
    
    public static void setBeanFactory(BeanFactory beanFactory)
    {
        JobTaskFactory.beanFactory = beanFactory;
    }
    
    /**
     * 创建任务拦截器，并为其加载JobDefinition.
     * 
     * @param jobDefinition 任务定义
     * @return 拦截器
     */
    @SuppressWarnings("unchecked")
    public static <T extends JobDefinition> JobTask<T> createJobTask(T jobDefinition)
    {
        JobTask<T> jobTask = (JobTask<T>) beanFactory.createBean(jobDefinition);
        if (null == jobTask)
        {
            LOGGER.warn("Bean [ " + jobDefinition.getBeanName() + " ] Is Null.");
            return null;
        }
        
        // With DefaultJobBeanFactory the same cached instance comes back for a given job name, so
        // this call replaces that instance's previous definition.
        jobTask.setJobDefinition(jobDefinition);
        
        return jobTask;
    }
}
