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
     * Holds one manager per thread. It is bound by doBegin and removed by doCleanup, which binds
     * the outer transaction's manager again, if any.
     */
    private static final ThreadLocal<CacheTaskManager> CURRENT_MANAGER = new ThreadLocal<CacheTaskManager>();
    
    private List<CacheTask> cacheTasks = new LinkedList<CacheTask>();
    
    /**
     * The manager of the transaction suspended by this one, bound again by doCleanup.
     */
    private CacheTaskManager outerManager;
    
    /**
     * 启动
     */
    public static void doBegin()
    {
        // A manager still bound belongs to an outer transaction; it keeps its queued tasks.
        CacheTaskManager manager = new CacheTaskManager();
        manager.outerManager = CURRENT_MANAGER.get();
        CURRENT_MANAGER.set(manager);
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
        if (null == outerManager)
        {
            CURRENT_MANAGER.remove();
        }
        else
        {
            CURRENT_MANAGER.set(outerManager);
        }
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
