/*
 * Relays job start, stop and update commands through a shared configuration store. notifyCluster
 * wraps an operation and a job definition in a ClusterNotifyInfo and writes it under a per-job
 * key. configChanged, acting as a config listener, picks up keys with the same prefix and hands
 * each command to doUpdate, which calls JobManager. Both setters must run first: without
 * configManager, notifyCluster only logs and returns, and doUpdate calls jobManager directly.
 */
package pw.jalvaro.common.job.manage.cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.exception.JobClusterException;
import pw.jalvaro.common.job.exception.JobException;
import pw.jalvaro.common.job.manage.JobManager;

/**
 * 任务管理控制--集群拓展管理器
 * 
 */
public class JobClusterHandler implements ConfigListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobClusterHandler.class);

    private JobManager jobManager = null;

    private ConfigManager configManager;

    /**
     * Each job's commands go under this key followed by '.' and the job name, so close commands for
     * different jobs are not merged; the listener takes every key with this prefix. Renaming or
     * moving ClusterNotifyInfo changes the key both sides use.
     */
    private static final String CONFIG_KEY = ClusterNotifyInfo.class.getCanonicalName();

    @Override
    public void configChanged(String key, Object value) {
        // Other config keys pass through this listener too and are ignored here without logging.
        if (key.startsWith(CONFIG_KEY)) {
            // Casting null does not throw, so an empty value still reaches the warning below
            // rather than failing at the cast.
            ClusterNotifyInfo info = (ClusterNotifyInfo) value;
            if (null == value || null == info.getOperType() || null == info.getJobDefinition()) {
                LOGGER.warn("notify info is null.");
                return;
            }

            // A JobException from JobManager is logged and not rethrown, so a failed command does
            // not reach the caller of configChanged; other runtime exceptions are not caught here.
            try {
                LOGGER.info("try to handle job update [ " + info.getOperType() + ", "
                        + info.getJobDefinition().getJobName() + " ]");
                doUpdate(info);
            }
            catch (JobException e) {
                LOGGER.error("try to handle job update failed. [ " + info.getOperType() + ", "
                        + info.getJobDefinition().getJobName() + " ]", e);
            }
        }

    }

    /**
     * Returns quietly, not throwing, when configManager is unset. Any exception inside the try is
     * wrapped in a JobClusterException, including one from a null jobDefinition at the first log
     * line.
     */
    public void notifyCluster(OperType operType, JobDefinition jobDefinition) throws JobClusterException {
        if (null == configManager) {
            LOGGER.warn("configManager is null");
            return;
        }

        try {
            LOGGER.info("try notify to cluster. [ " + operType + ", " + jobDefinition.getJobName() + " ]");
            ClusterNotifyInfo info = new ClusterNotifyInfo(operType, jobDefinition);
            // For example, a job named report is written under the key
            // pw.jalvaro.common.job.manage.cluster.ClusterNotifyInfo.report.
            configManager.setConfig(CONFIG_KEY + '.' + jobDefinition.getJobName(), info);
        }
        catch (Exception e) {
            String message = "Notify to Cluster Failed.";
            LOGGER.error(message, e);
            throw new JobClusterException(message, e);
        }
    }

    public void setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Maps each OperType to exactly one JobManager call. A constant added to OperType without a
     * matching case falls to default and is silently ignored.
     */
    private void doUpdate(ClusterNotifyInfo info) throws JobException {
        JobDefinition jobDefinition = info.getJobDefinition();
        switch (info.getOperType()) {
        case START:
            jobManager.startJob(jobDefinition);
            break;
        case STOP:
            jobManager.stopJob(jobDefinition);
            break;
        case UPDATE:
            jobManager.updateJobDeinition(jobDefinition);
            break;
        default:
            break;
        }
    }
}
