/*
 * Process-wide pool, built once when the class loads, with 20 threads and a queue of 1000 waiting
 * tasks. addTask wraps each Task so that a RuntimeException it throws is logged under the task's
 * name instead of escaping into the worker. A full pool becomes a false result rather than an
 * exception. No method shuts the pool down.
 */
package pw.jalvaro.common.job;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享的任务线程池。工作线程数量与等待队列都有上限，线程为守护线程，不阻止JVM退出。
 */
public final class ThreadPool
{
    private ThreadPool()
    {
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPool.class);
    
    /** 工作线程数 */
    private static final int THREAD_NUMBER = 20;
    
    /** 等待队列长度 */
    private static final int QUEUE_SIZE = 1000;
    
    /**
     * Core and maximum sizes are equal, so the pool never grows past 20 threads and the zero
     * keep-alive has no effect; threads are created as tasks arrive. At most 1020 tasks are held
     * at once, 20 running and 1000 queued, and the next one is rejected.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREAD_NUMBER, THREAD_NUMBER, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_SIZE), new ThreadFactory()
            {
                private final AtomicInteger count = new AtomicInteger(0);
                
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread thread = new Thread(r, "ThreadPool-worker-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.AbortPolicy());
    
    /**
     * 提交任务，不阻塞调用者
     * 
     * @param task 任务
     * @return 已接收返回true；队列已满时返回false
     */
    public static boolean addTask(final Task task)
    {
        try
        {
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        task.execute();
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.error("task [ " + task.getName() + " ] failed.", e);
                    }
                }
            });
            return true;
        }
        catch (RejectedExecutionException e)
        {
            LOGGER.warn("thread pool is full, task [ {} ] rejected.", task.getName());
            return false;
        }
    }
}
