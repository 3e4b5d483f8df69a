/*
 * Spring's JDBC transaction manager, extended so cache deletes queued during a transaction run
 * after it commits. With cacheSupported set, doBegin binds a new CacheTaskManager to the thread.
 * doCommit runs its tasks after the database commit, and cleanup unbinds it or restores an outer
 * transaction's manager.
 */
package pw.jalvaro.common.cache.transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * 具备缓存功能的DataSourceTransactionManager
 * 
 */
public class CacheSupportDataSourceTransactionManager extends DataSourceTransactionManager 
{
    private static final long serialVersionUID = 2594200859140918981L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheSupportDataSourceTransactionManager.class);
    
    private boolean cacheSupported;
    
    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition)
    {
        // The database transaction opens first, so a failure there throws before any manager is
        // bound. A failure binding the manager is only logged and does not stop the transaction.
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
        // Tasks run only if the parent commit returns. A cache error is logged and does not undo
        // the committed data.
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
        // Checks only the thread, not cacheSupported, so it runs whatever manager is bound.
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
            // The finally block unbinds the manager even when the parent cleanup throws, so a
            // pooled thread does not carry a finished queue into its next transaction.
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
