/*
 * One unit of cache work, queued per transaction and run after commit.
 */
package pw.jalvaro.common.cache.task;

/**
 * 缓存任务
 * 
 */
public interface CacheTask 
{
    void doTask();
}
