/*
 * The Cobar client's multiple data source transaction manager, given the same cache hook. With
 * cacheSupported set, each transaction begun binds a new CacheTaskManager on the thread. Commit
 * runs the queued cache tasks after the parent commit returns, and cleanup drops the queue and
 * rebinds any outer manager.
 */
package pw.jalvaro.common.cache.transaction;

import com.alibaba.cobar.client.transaction.MultipleDataSourcesTransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class CacheSupportMultipleDataSourceTransactionManager extends MultipleDataSourcesTransactionManager 
{

    private static final long serialVersionUID = 2594200859140918981L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheSupportMultipleDataSourceTransactionManager.class);
    
    private boolean cacheSupported;
    
    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition)
    {
        // The parent begins first; if binding the manager then fails, a warning is logged and the
        // transaction goes on without a queue.
        super.doBegin(transaction, definition);
        if (cacheSupported)
        {
            try
            {
                CacheTaskManager.doBegin();
            }
            catch (Exception tx)
            {
                LOGGER.warn("Could not open Cache transaction.", tx);
            }
        }
    }
    
    @Override
    protected void doCommit(DefaultTransactionStatus status)
    {
        // If the parent commit throws, no queued delete runs. A cache failure afterwards is logged
        // rather than reported as a failed commit.
        super.doCommit(status);
        try
        {
            doCacheTask();
        }
        catch (Exception tx)
        {
            LOGGER.warn("Could not commit Cache transaction.", tx);
        }
    }
    
    private void doCacheTask()
    {
        // The bound manager is used whatever cacheSupported holds, because only the thread-local
        // is checked.
        CacheTaskManager cacheTaskManager = CacheTaskManager.getCurrentManager();
        if (cacheTaskManager != null)
        {
            cacheTaskManager.doCacheTask();
        }
    }
    
    @Override
    protected void doCleanupAfterCompletion(Object transaction)
    {
        try
        {
            super.doCleanupAfterCompletion(transaction);
        }
        finally
        {
            // Cache cleanup runs in finally, so the thread-local is reset or restored even when
            // the parent cleanup fails.
            doCacheCleanup();
        }
    }
    
    private void doCacheCleanup()
    {
        CacheTaskManager cacheTaskManager = CacheTaskManager.getCurrentManager();
        if (cacheTaskManager != null)
        {
            cacheTaskManager.doCleanup();
        }
    }
    
    public boolean isCacheSupported()
    {
        return cacheSupported;
    }
    
    public void setCacheSupported(boolean cacheSupported)
    {
        this.cacheSupported = cacheSupported;
    }
    
}
