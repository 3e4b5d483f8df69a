/*
 * Deferred cache deletion that holds a client and key and deletes that key when the queue runs
 * after commit.
 */
package pw.jalvaro.common.cache.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.cache.CacheClient;

public class CacheDeleteTask implements CacheTask 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheDeleteTask.class);
    private String key;
    private CacheClient cacheClient;
    
    public CacheDeleteTask(CacheClient cacheClient, String key) 
    {
        this.cacheClient = cacheClient;
        this.key = key;
    }
    
    @Override
    public void doTask() 
    {
        // A false result is only logged. An exception instead ends CacheTaskManager's loop, so
        // later tasks are skipped, and the transaction manager logs it as a warning.
        if (!cacheClient.deleteCache(key))
        {
            String message = "Delete CacheableEntity :" + key + " failed. ";
            LOGGER.debug(message);
        }
    }
    
}
