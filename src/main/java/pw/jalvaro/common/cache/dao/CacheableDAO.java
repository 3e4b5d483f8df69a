/*
 * Base for data access classes that remove cache entries when data changes. Subclasses supply the
 * client and a support flag. Deletes requested inside a cache-aware transaction are queued on the
 * thread's CacheTaskManager and run after commit; otherwise they run at once.
 */
package pw.jalvaro.common.cache.dao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.cache.CacheClient;
import pw.jalvaro.common.cache.task.CacheDeleteTask;
import pw.jalvaro.common.cache.transaction.CacheTaskManager;

/**
 * 具备缓存功能能DAO类
 * 
 */
public abstract class CacheableDAO 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheableDAO.class);

    /**
     * 在事务提交后删除缓存中的指定key
     * 
     * @param key
     */
    protected void deleteCacheAfterCommit(String key)
    {
        if (isCacheSupported())
        {
            CacheTaskManager cacheTaskManager = CacheTaskManager.getCurrentManager();
            // No manager is bound outside a transaction begun with cacheSupported set, so the
            // entry is deleted now and a failure is only logged at debug level.
            if (cacheTaskManager == null)
            {
                if (!getCacheClient().deleteCache(key))
                {
                    String message = "Delete CacheableEntity :" + key + " failed. ";
                    LOGGER.debug(message);
                }
            }
            else
            {
                // Queued deletes are cleared unrun if the transaction rolls back, since only
                // doCommit runs them.
                cacheTaskManager.addTask(new CacheDeleteTask(getCacheClient(), key));
            }
        }
    }
    
    
    /**
     * 获取CacheClient
     */
    public abstract CacheClient getCacheClient();
    
    /**
     * 此服务是否支持缓存
     */
    public abstract boolean isCacheSupported();
    
}
