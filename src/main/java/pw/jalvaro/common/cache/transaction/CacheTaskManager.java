package pw.jalvaro.common.cache.transaction;

import java.util.LinkedList;
import java.util.List;

import pw.jalvaro.common.cache.task.CacheTask;

/**
 * 缓存任务管理类
 * 
 */
public class CacheTaskManager 
{
    /**
     * Holds one manager per thread. It is bound by doBegin and removed by doCleanup.
     */
    private static final ThreadLocal<CacheTaskManager> CURRENT_MANAGER = new ThreadLocal<CacheTaskManager>();
    
    private List<CacheTask> cacheTasks = new LinkedList<CacheTask>();
    
    /**
     * 启动
     */
    public static void doBegin()
    {
        // Drops any manager left from an earlier transaction, so its queued tasks are never run.
        CURRENT_MANAGER.remove();
        CURRENT_MANAGER.set(new CacheTaskManager());
    }
    
    /**
     * 获取管理类
     */
    public static CacheTaskManager getCurrentManager()
    {
        return CURRENT_MANAGER.get();
    }
    
    /**
     * 执行缓存任务
     */
    public void doCacheTask()
    {
        // Tasks run in the order added. An exception from one stops the rest.
        for (CacheTask cacheTask : cacheTasks)
        {
            cacheTask.doTask();
        }
    }
    
    /**
     * 清除
     */
    public void doCleanup()
    {
        CURRENT_MANAGER.remove();
        cacheTasks.clear();
    }
    
    /**
     * 添加缓存任务
     */
    public void addTask(CacheTask cacheTask)
    {
        cacheTasks.add(cacheTask);
    }
    
}
