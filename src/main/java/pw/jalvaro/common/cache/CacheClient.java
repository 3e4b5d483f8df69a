/*
 * Wraps one spymemcached client, built from the server list at construction and shared by all
 * callers. Reads return at once with the cached object or null. Writes and deletes wait on the
 * returned future, so each of those calls blocks until the server answers. Write failures become
 * IllegalStateException, while delete failures are logged and reported as false. destroy shuts the
 * client down, after which none of the methods can be used.
 */
package pw.jalvaro.common.cache;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Memcached client on spymemcached. Declared as the Spring bean "cacheClient" with the server
 * list ("host:port host:port ...", spaces or commas between) as constructor argument. Values are
 * stored with Java serialization. The client is shut down when the Spring context closes.
 */
public class CacheClient implements DisposableBean
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheClient.class);
    
    /**
     * memcached过期时间: 0为永不过期
     */
    private static final int NO_EXPIRE = 0;
    
    private final MemcachedClient client;
    
    public CacheClient(String servers) throws IOException
    {
        // AddrUtil splits the list into socket addresses; the client connects from here, and an
        // IOException fails the bean's creation.
        this.client = new MemcachedClient(AddrUtil.getAddresses(servers));
    }
    
    /**
     * 获取缓存
     * 
     * @param key
     * @return the cached value, or null when the key is not cached
     */
    public Object getCache(String key)
    {
        // Nothing is caught here, so a client failure such as a timeout reaches the caller as a
        // runtime exception.
        return client.get(key);
    }
    
    /**
     * 设置永不过期的缓存, waiting for the server's answer
     * 
     * @param key
     * @param value a Serializable value
     * @throws IllegalStateException when the value was not stored
     */
    public void setCacheNoExpire(String key, Object value)
    {
        boolean stored;
        try
        {
            stored = client.set(key, NO_EXPIRE, value).get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that the catch cleared, so callers higher up still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while caching " + key, e);
        }
        catch (ExecutionException e)
        {
            throw new IllegalStateException("Cache " + key + " failed.", e);
        }
        // A false result means the server answered but did not store the value.
        if (!stored)
        {
            throw new IllegalStateException("Cache " + key + " was not stored.");
        }
    }
    
    /**
     * 删除缓存, waiting for the server's answer
     * 
     * @param key
     * @return true when the key was deleted; false when it was not cached or the delete failed
     */
    public boolean deleteCache(String key)
    {
        try
        {
            return client.delete(key).get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while deleting cache " + key, e);
        }
        catch (ExecutionException | RuntimeException e)
        {
            // spymemcached throws a RuntimeException when the operation times out.
            LOGGER.warn("Delete cache " + key + " failed.", e);
        }
        return false;
    }
    
    @Override
    public void destroy()
    {
        client.shutdown();
    }
}
