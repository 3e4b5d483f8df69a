/*
 * On each Quartz fire, reads the definition that QuartzJob.start stored in the JobDataMap. It then
 * takes the job's ZooKeeper lock and writes the fire-time mark, and only if both succeed runs the
 * inherited doJob. Any failure in those two steps logs and returns without running the task. The
 * lock is released in a finally block.
 */
package pw.jalvaro.common.job.quartz;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.CreateMode;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobConstants;
import pw.jalvaro.common.job.JobDefinition;
import pw.jalvaro.common.job.ZookeeperUtils;
import pw.jalvaro.core.log.LoggerUtil;

/**
 * 集群定时任务
 * <p>
 * Runs a cron job on one node of a cluster per fire time. A ZooKeeper lock and a fire-time mark
 * keep other nodes from running the same trigger.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ClusterQuartzJobExecutor extends QuartzJobExecutor {
    /** 版本 */
    private static final long serialVersionUID = 5032897638063575244L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterQuartzJobExecutor.class);

    /**
     * Digits run from year down to second, so the parsed long orders fire times chronologically
     * and drops milliseconds.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LoggerUtil.regiestThreadLocalLog();

        JobDefinition jobDefinition = (JobDefinition) (context.getJobDetail().getJobDataMap()
                .get(JobConstants.JOB_DEFINITION));

        if (null == jobDefinition) {
            LOGGER.warn("jobDefinition is null: {}. ",
                    ReflectionToStringBuilder.toString(context));
            return;
        }

        LOGGER.info("start execute job [{}] ", jobDefinition.getJobName());

        InterProcessMutex clusterLock = null;

        try {
            clusterLock = ZookeeperUtils.getInstance().getJobClusterLock(jobDefinition);
            try {
                // Waits at most 100 microseconds; a node that cannot get the lock almost at once
                // skips this fire entirely.
                if (clusterLock.acquire(100, TimeUnit.MICROSECONDS)) {
                    // 获取锁
                } else {
                    LOGGER.warn("cann't not acquire lock for cluster job[ {} ]",
                            jobDefinition.getJobName());
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("get lock failed for cluster job [{}]", jobDefinition.getJobName(), e);
                return;
            }
            // 标记已获取任务
            try {
                // The lock only keeps nodes from running at the same moment, so a node that fires
                // just after the holder released would run the same fire time again; the mark
                // check rejects that second run.
                if (!markCurrentJob(context, jobDefinition)) {
                    LOGGER.warn("cann't mark for cluster job [ {} ]", jobDefinition.getJobName());
                    return;
                }
            } catch (Exception e) {
                LOGGER.error("mark for cluster job [ {} ] failed.", jobDefinition.getJobName(), e);
                return;
            }

            doJob(context, jobDefinition);
        } finally {
            // The finally block runs on every return above, and the ownership check keeps it from
            // releasing when acquire timed out or threw.
            if (null != clusterLock && clusterLock.isOwnedByCurrentThread()) {
                // 释放锁
                try {
                    clusterLock.release();
                } catch (Exception e) {
                    LOGGER.error("release lock for job [ {} ] failed, caught by [ {} ].",
                            jobDefinition.getJobName(), e.getMessage());
                }
            }

        }
    }

    private boolean markCurrentJob(JobExecutionContext context, JobDefinition jobDefinition) {
        // With no stored mark, as on the first run or after the node vanished, the comparison is
        // skipped and a mark is created directly.
        Date lastScheduledFireTime = getLastScheduledFireTime(jobDefinition);
        if (null != lastScheduledFireTime) {
            long last = dateFormat(lastScheduledFireTime);
            long current = dateFormat(context.getScheduledFireTime());

            // When two nodes handle the same scheduled fire, the second reads a stored value equal
            // to its own current value and returns false. A stored value from an earlier second is
            // older and gets replaced.
            if (last >= current) {
                // 该任务已经执行
                return false;
            }

            if (!ZookeeperUtils.getInstance().safeDeleteNode(getFireTimePath(jobDefinition))) {
                LOGGER.warn("delete last mark for job [ {} ] failed.", jobDefinition.getJobName());
                return false;
            }
        }

        // An ephemeral node disappears when the ZooKeeper session that created it ends, so the
        // mark does not outlive that session.
        return ZookeeperUtils.getInstance().safeCreateNode(CreateMode.EPHEMERAL,
                getFireTimePath(jobDefinition), context.getScheduledFireTime());
    }

    private Date getLastScheduledFireTime(JobDefinition jobDefinition) {
        Object obj = ZookeeperUtils.getInstance().getNode(getFireTimePath(jobDefinition));

        if (null == obj) {
            return null;
        } else {
            return (Date) obj;
        }
    }

    private String getFireTimePath(JobDefinition jobDefinition) {
        return jobDefinition.getJobName() + "/fire_time";
    }

    private long dateFormat(Date date) {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe; it
        // formats in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        return Long.parseLong(format.format(date));
    }
}
