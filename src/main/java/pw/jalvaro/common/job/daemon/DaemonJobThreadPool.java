/*
 * Keeps a static registry that maps each job name to the daemon threads built for it.
 * createAndGetThread picks a guardian by the task's job type, wraps it in a new thread and appends
 * that thread to the job's list. checkExists and getThreads read the list, and getAndRemoveThreads
 * drops it. No thread is started here.
 */
package pw.jalvaro.common.job.daemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobType;

public final class DaemonJobThreadPool {

    private DaemonJobThreadPool(){}

    private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobThreadPool.class);


    /**
     * Lists are created lazily when the first thread is registered for a name, so a name that was
     * never registered has no entry and getThreads returns null for it.
     */
    private static final Map<String, List<DaemonJobThread>> THREAD_MAP = new HashMap<String, List<DaemonJobThread>>(1);


    public static boolean checkExists(String jobName) {
        if (null == THREAD_MAP.get(jobName)) {
            return false;
        }
        return true;
    }

    public static List<DaemonJobThread> getThreads(String jobName) {
        return THREAD_MAP.get(jobName);
    }

    /**
     * Returns null when the job has no entry; after this call checkExists reports false for that
     * job name.
     */
    public static List<DaemonJobThread> getAndRemoveThreads(DaemonJob job){

        List<DaemonJobThread> threads =  THREAD_MAP.get(job.getJobDefinition().getJobName());
        THREAD_MAP.remove(job.getJobDefinition().getJobName());
        return threads;
    }

    public static DaemonJobThread createAndGetThread(DaemonJobTask task) {

        DaemonJobThread thread = null;
        if (JobType.Daemon == task.getJobDefinition().getJobType()) {
             thread = new DaemonJobThread(new DaemonJobGuardian(task));
        } else if (JobType.ClusterDaemon == task.getJobDefinition().getJobType()) {
             thread = new DaemonJobThread(new ClusterDaemonJobGuardian(task));
        }else{
            LOGGER.warn("bad job type for job [ {} ]", task.getJobDefinition().getJobName());
            return null;
        }
        List<DaemonJobThread> threads = THREAD_MAP.get(task.getJobDefinition().getJobName());

        if (null == threads) {
            threads = new ArrayList<DaemonJobThread>(1);
            THREAD_MAP.put(task.getJobDefinition().getJobName(), threads);

        }
        threads.add(thread);
        return thread;
    }

}
