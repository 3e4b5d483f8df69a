/*
 * Resolves JobTask instances for job definitions in three steps: a static cache keyed by job name,
 * then a Spring bean named by the definition's bean name, and finally the bean name instantiated
 * as a class. The Spring step works only after setApplicationContext has supplied the context.
 * Until then findSpringBean returns null and the reflection path runs.
 */
package pw.jalvaro.common.job;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultJobBeanFactory implements BeanFactory, ApplicationContextAware
{
    /**
     * Static, so the cache is shared by every instance of this factory in the same class loader.
     */
    private static final Map<String, JobTask<?>> BEAN_CACHE = new HashMap<String, JobTask<?>>(10);
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultJobBeanFactory.class);
    private ApplicationContext context = null;
    
    @Override
    public JobTask<?> createBean(JobDefinition jobDefinition)
    {
        // 从缓存中获取
        JobTask<?> bean = BEAN_CACHE.get(getKey(jobDefinition));
        if (null != bean)
        {
            return bean;
        }
        
        // 从spring容器中获取
        try
        {
            bean = findSpringBean(jobDefinition.getBeanName());
        }
        catch (Exception e)
        {
            LOGGER.error("Load bean [ " + jobDefinition.getBeanName() + " ] Failed. " + e.getMessage());
        }
        
        // 根据类全名获取
        if (null == bean)
        {
            try
            {
                // Here the bean name is treated as a fully qualified class name. newInstance needs
                // an accessible no-argument constructor, and any failure is logged and leaves bean
                // null.
                Class<?> clazz = Class.forName(jobDefinition.getBeanName());
                Object obj = clazz.newInstance();
                if (obj instanceof JobTask<?>)
                {
                    bean = (JobTask<?>) obj;
                }
                else
                {
                    LOGGER.error("Bean [ " + jobDefinition.getBeanName() + " ] is not Job Task [ " + obj + " ]");
                }
            }
            catch (ClassNotFoundException e)
            {
                LOGGER.error("Load Job [ " + jobDefinition.getBeanName() + " ] Failed. " + e.getMessage());
            }
            catch (Exception e)
            {
                LOGGER.error("getBean Job [ " + jobDefinition.getBeanName() + " ] Failed. " + e.getMessage());
            }
            
        }
        
        // A null result is cached as well, but the lookup at the top treats null as a miss, so
        // later calls for that job retry every resolution step.
        BEAN_CACHE.put(getKey(jobDefinition), bean);
        return bean;
    }
    
    /**
     * 从spring容器中获取指定名称的bean。
     * 
     * @return 从spring重新获取的实例
     * @see ApplicationContext#getBean(String)
     */
    @SuppressWarnings("unchecked")
    public <E> E findSpringBean(String name)
    {
        if (null == context)
        {
            return null;
        }
        return (E) context.getBean(name);
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        context = applicationContext;
    }
    
    private String getKey(JobDefinition jobDefinition)
    {
        return jobDefinition.getJobName();
    }
}
