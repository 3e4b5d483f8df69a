/*
 * Coordinates deferred start-up work through a static list and a static loaded flag, both guarded
 * by locking the list. Before the refresh event, registration only queues. The event handler sets
 * the flag and drains the queue under the lock, then runs the drained copies outside it. After
 * that, registration skips the queue and runs the work on the registering thread.
 */
package pw.jalvaro.core.spring.ext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Runs the registered executors once the Spring context has loaded. Declare it as a bean; the
 * registry is static, so beans register from their init methods without a reference to it.
 * Each executor runs once, in registration order; one registered after the load runs at once.
 * A failing executor is logged and does not stop the others.
 */
public class DoAfterSpringLoadComplete implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DoAfterSpringLoadComplete.class);

    /**
     * Only touched inside synchronized (EXECUTORS), which also guards loaded.
     */
    private static final List<DoAfterSpringLoadExecutor> EXECUTORS = new ArrayList<DoAfterSpringLoadExecutor>(10);

    /**
     * Never reset, so a later refresh event finds the list empty and runs nothing again.
     */
    private static boolean loaded;

    /**
     * 注册在Spring加载完成后执行的任务
     * 
     * @param executor 任务
     */
    public static void regiestExecutor(DoAfterSpringLoadExecutor executor) {
        synchronized (EXECUTORS) {
            if (!loaded) {
                EXECUTORS.add(executor);
                return;
            }
        }
        // Runs outside the lock, so a slow executor does not hold up other registrations.
        run(executor);
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        List<DoAfterSpringLoadExecutor> executors;
        synchronized (EXECUTORS) {
            loaded = true;
            // Copying and clearing under the lock, then running outside it, lets an executor
            // register another one without modifying the list being iterated. The new one runs at
            // once because loaded is already true.
            executors = new ArrayList<DoAfterSpringLoadExecutor>(EXECUTORS);
            EXECUTORS.clear();
        }
        for (DoAfterSpringLoadExecutor executor : executors) {
            run(executor);
        }
    }

    private static void run(DoAfterSpringLoadExecutor executor) {
        LOGGER.info("Execute [ " + executor.getName() + " ] after spring load complete.");
        try {
            executor.execute();
        } catch (RuntimeException e) {
            LOGGER.error("Execute [ " + executor.getName() + " ] failed.", e);
        }
    }
}
