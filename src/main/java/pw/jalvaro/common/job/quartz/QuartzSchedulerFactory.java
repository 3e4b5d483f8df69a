/*
 * Hands out one of two Quartz schedulers, chosen by job type: a plain cron scheduler and a
 * clustered one. Both live in static fields, so every instance of this factory shares them. Each
 * is built on first request from the Properties held by the instance that asks, then started. The
 * constructor's setters edit the caller's Properties in place before that happens. Scheduler
 * failures reach callers as JobException.
 */
package pw.jalvaro.common.job.quartz;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobType;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.core.utils.EnvironmentUtils;

/**
 * Provides the shared cron and cluster Quartz schedulers, created lazily by job type.
 */
public class QuartzSchedulerFactory {

    /**
     * Static and shared by all instances; once it is non-null, the config of any instance is no
     * longer read.
     */
    private static Scheduler clusterScheduler;

    private Properties clusterSchedulerConfig;

    private static   Scheduler cronScheduler;

    private Properties cronSchedulerConfig;

    private static  final Logger LOGGER = LoggerFactory.getLogger(QuartzSchedulerFactory.class);


    /**
     * Both setters call setProperty on the argument, so a null Properties fails here with
     * NullPointerException.
     */
    public QuartzSchedulerFactory(Properties cronSchedulerConfig, Properties clusterSchedulerConfig){
        setCronSchedulerConfig(cronSchedulerConfig);
        setClusterSchedulerConfig(clusterSchedulerConfig);
    }

    /**
     * A null or unlisted jobType falls through to the final branch and throws, rather than
     * returning null.
     */
    public Scheduler getScheduler(JobType jobType) throws JobException {
        if(JobType.Cron == jobType){
            try {
                return getCronScheduler();
            } catch (SchedulerException e) {
                String message = "Get Cron Scheduler Failed.";
                LOGGER.warn(message, e);
                throw new JobException(message, e);
            }
        }else if(JobType.ClusterCron == jobType){
            try {
                return getClusterScheduler();
            } catch (SchedulerException e) {
                String message = "Get Cluster Scheduler Failed.";
                LOGGER.warn(message, e);
                throw new JobException(message, e);
            }
        }else{
            throw new JobException("No Support Quartz Job Type.");
        }
    }

    /**
     * A scheduler injected here is returned as is by getClusterScheduler, which then skips its own
     * clear() and start().
     */
    public static void setClusterScheduler(Scheduler clusterScheduler) {
        QuartzSchedulerFactory.clusterScheduler = clusterScheduler;
    }

    public static void setCronScheduler(Scheduler cronScheduler) {
        QuartzSchedulerFactory.cronScheduler = cronScheduler;
    }

    /**
     * Creates the cluster scheduler on first use, clearing its stored jobs before starting it. Only
     * one caller at a time creates it, so no later clear() removes jobs already scheduled.
     */
    private synchronized Scheduler getClusterScheduler() throws SchedulerException {
        if (null == clusterScheduler) {
            StdSchedulerFactory schedulerFactory = new StdSchedulerFactory(clusterSchedulerConfig);
            clusterScheduler = schedulerFactory.getScheduler();
            clusterScheduler.clear();
            clusterScheduler.start();
        }
        return clusterScheduler;
    }

    /**
     * Unlike the cluster path, no clear() runs, so jobs already held in this scheduler's store
     * stay.
     */
    private synchronized Scheduler getCronScheduler() throws SchedulerException {
        if (null == cronScheduler) {
            StdSchedulerFactory schedulerFactory = new StdSchedulerFactory(cronSchedulerConfig);
            cronScheduler = schedulerFactory.getScheduler();
            cronScheduler.start();
        }
        return cronScheduler;
    }


    public void setClusterSchedulerConfig(Properties clusterSchedulerConfig) {
        this.clusterSchedulerConfig = clusterSchedulerConfig;
        // The host name becomes the instance id, so each host acts as its own node. Clustering is
        // forced on whatever the caller's config says.
        this.clusterSchedulerConfig.setProperty("org.quartz.scheduler.instanceId", EnvironmentUtils.getHostName());
        this.clusterSchedulerConfig.setProperty("org.quartz.jobStore.isClustered", "true");
        LOGGER.info("Start clusterScheduler With Config");
    }

    public Properties getClusterSchedulerConfig(){
        return clusterSchedulerConfig;
    }

    public void setCronSchedulerConfig(Properties cronSchedulerConfig) {
        this.cronSchedulerConfig = cronSchedulerConfig;
        // "AUTO" makes Quartz generate the instance id, replacing any id the caller supplied.
        this.cronSchedulerConfig.setProperty("org.quartz.scheduler.instanceId", "AUTO");
        LOGGER.info("Start CronScheduler With Config");
    }

    public Properties getCronSchedulerConfig() {
        return cronSchedulerConfig;
    }
}
