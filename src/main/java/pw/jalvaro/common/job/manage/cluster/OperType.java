/*
 * Lists the job operations that a cluster command can request; JobClusterHandler.doUpdate maps
 * each one to a JobManager call.
 */
package pw.jalvaro.common.job.manage.cluster;

/**
 * 任务管理--集群通知操作类型标识
 * 
 */
public enum OperType {
    UPDATE, STOP, START;
}
