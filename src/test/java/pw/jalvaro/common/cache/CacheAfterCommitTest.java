/*
 * Checks that a DAO's cache delete, asked for inside a transaction, happens only when that
 * transaction commits, and happens at once when no transaction is active. One Spring context is
 * built for the whole class and supplies the cache client, the DAO and the transaction managers.
 * The update helper seeds a unique key, runs the DAO inside a TransactionTemplate, and then checks
 * whether the entry is still there. All tests share the context and the cache, so every check uses
 * its own nanoTime-suffixed key.
 */
package pw.jalvaro.common.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import pw.jalvaro.box.dao.impl.CacheableSqlMapClientDAO;

/**
 * A DAO's cache deletes wait for the commit of the transaction around them.
 */
public class CacheAfterCommitTest
{
    /** An application's DAO: changing a user drops the user's cache entry. */
    public static class UserDAO extends CacheableSqlMapClientDAO
    {
        /**
         * The entry is not dropped here; the inherited deleteCacheAfterCommit sets when the delete
         * takes effect, which the tests below pin down.
         */
        public void updateUser(String key)
        {
            deleteCacheAfterCommit(key);
        }
    }
    
    /**
     * Built once in start and closed once in stop, so every test shares its beans and the cache
     * behind them.
     */
    private static ClassPathXmlApplicationContext context;
    
    private static CacheClient cache;
    
    private static UserDAO dao;
    
    @BeforeClass
    public static void start()
    {
        // The tests need this XML to provide the cacheClient bean, a UserDAO, and the managers
        // named "transactionManager" and "multipleTransactionManager".
        context = new ClassPathXmlApplicationContext("spring/cache-tx.xml");
        cache = context.getBean("cacheClient", CacheClient.class);
        dao = context.getBean(UserDAO.class);
    }
    
    @AfterClass
    public static void stop()
    {
        context.close();
    }
    
    /** Caches a fresh key, updates it in a transaction of the manager, then checks the entry is kept or gone. */
    private static void update(String manager, final boolean rollback, boolean kept)
    {
        // The nanoTime suffix keeps each check's key apart, so an entry left by an earlier check
        // cannot make a later check pass.
        final String key = "jalvaro-test-user-" + System.nanoTime();
        cache.setCacheNoExpire(key, "cached");
        // The callback runs inside a transaction begun by the named manager, and
        // TransactionTemplate commits it when the callback returns, unless it is marked
        // rollback-only.
        new TransactionTemplate(context.getBean(manager, PlatformTransactionManager.class)).execute(status -> {
            dao.updateUser(key);
            // The entry is still present inside the transaction, which shows that the delete is
            // deferred rather than done at once.
            assertNotNull(cache.getCache(key));
            if (rollback)
            {
                // Rollback-only makes the template roll back instead of commit, so the deferred
                // delete must never run.
                status.setRollbackOnly();
            }
            return null;
        });
        if (kept)
        {
            assertNotNull(cache.getCache(key));
            // Removes the kept entry so it does not linger in the shared cache.
            cache.deleteCache(key);
        }
        else
        {
            assertNull(cache.getCache(key));
        }
    }
    
    @Test
    public void cacheEntryGoesOnlyAfterCommit()
    {
        // Rollback first, which keeps the entry, then commit, which removes it.
        update("transactionManager", true, true);
        update("transactionManager", false, false);
    }
    
    @Test
    public void innerNewTransactionKeepsTheOuterDeletes()
    {
        final String outer = "jalvaro-test-user-" + System.nanoTime();
        final String later = outer + "-later";
        cache.setCacheNoExpire(outer, "cached");
        cache.setCacheNoExpire(later, "cached");
        PlatformTransactionManager manager = context.getBean("transactionManager", PlatformTransactionManager.class);
        final TransactionTemplate inner = new TransactionTemplate(manager);
        inner.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        // The inner REQUIRES_NEW template suspends this outer transaction and commits its own
        // empty one. The delete registered before it must survive that suspension and resume, and
        // still run at the outer commit.
        new TransactionTemplate(manager).execute(status -> {
            dao.updateUser(outer);
            inner.execute(innerStatus -> null);
            dao.updateUser(later);
            // The inner commit has already happened, but the key registered after it waits for the
            // outer commit.
            assertNotNull(cache.getCache(later));
            return null;
        });
        // Both deletes ran at the outer commit, including the one registered before the inner
        // transaction.
        assertNull(cache.getCache(outer));
        assertNull(cache.getCache(later));
    }
    
    @Test
    public void deleteIsFalseWhenMemcachedIsDown() throws Exception
    {
        // A client aimed at port 1 on loopback, where the test expects no cache server, so the
        // delete reports false instead of throwing.
        CacheClient down = new CacheClient("127.0.0.1:1");
        try
        {
            assertFalse(down.deleteCache("jalvaro-test-user"));
        }
        finally
        {
            // Releases the client in finally, so it is released even when the assertion fails.
            down.destroy();
        }
    }
    
    @Test
    public void multipleDataSourcesAndNoTransaction()
    {
        // The same rollback and commit checks, run through the manager that spans several data
        // sources.
        update("multipleTransactionManager", true, true);
        update("multipleTransactionManager", false, false);
        
        String key = "jalvaro-test-user-" + System.nanoTime();
        cache.setCacheNoExpire(key, "cached");
        // With no transaction active, the delete is not deferred, and the entry is already gone
        // when updateUser returns.
        dao.updateUser(key);
        assertNull(cache.getCache(key));
    }
}
