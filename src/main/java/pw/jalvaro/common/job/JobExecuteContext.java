package pw.jalvaro.common.job;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务执行器上下文。
 * 
 */
public class JobExecuteContext
{
    /**
     * 存储
     */
    private Map<String, Object> contexts = new HashMap<String, Object>(1);
    
    /**
     * 任务定义
     */
    private JobDefinition jobDefinition;
    
    /**
     * 创建并赋值任务定义
     * 
     * @param jobDefinition 任务定义
     */
    public JobExecuteContext(JobDefinition jobDefinition)
    {
        this.jobDefinition = jobDefinition;
    }
    
    /**
     * 获取任务定义
     * 
     * @return 任务定义
     */
    public JobDefinition getJobDefinition()
    {
        return jobDefinition;
    }
    
    /**
     * 设置任务定义
     * 
     * @param jobDefinition 任务定义
     */
    public void setJobDefinition(JobDefinition jobDefinition)
    {
        this.jobDefinition = jobDefinition;
    }
    
    /**
     * 记录值
     * 
     * @param key 键
     * @param value 值
     */
    public void addContext(String key, Object value)
    {
        // Replaces any earlier value under the same key.
        contexts.put(key, value);
    }
    
    /**
     * 获取值
     * 
     * @param key 键
     * @return 值
     */
    public Object getContext(String key)
    {
        // Returns null both for a missing key and for a key stored with null.
        return contexts.get(key);
    }
    
}
