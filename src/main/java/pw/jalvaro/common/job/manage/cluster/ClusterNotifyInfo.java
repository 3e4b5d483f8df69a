/*
 * Carries one cluster command, an operation type paired with the job definition it applies to. It
 * is Serializable so that JobClusterHandler can store it as a config value and cast it back in its
 * listener.
 */
package pw.jalvaro.common.job.manage.cluster;

import java.io.Serializable;

import pw.jalvaro.common.job.JobDefinition;

/**
 * 任务管理--集群通知信息
 * 
 */
public class ClusterNotifyInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable after a recompile, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1984194023490669530L;

    private JobDefinition jobDefinition;

    private OperType operType;

    /**
     * Leaves both fields null, and JobClusterHandler drops any info with a null operType or
     * jobDefinition, so both setters must be called afterwards.
     */
    public ClusterNotifyInfo(){

    }

    public ClusterNotifyInfo(OperType operType, JobDefinition jobDefinition) {
        this.operType = operType;
        this.jobDefinition = jobDefinition;
    }

    public JobDefinition getJobDefinition() {
        return jobDefinition;
    }

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    public OperType getOperType() {
        return operType;
    }

    public void setOperType(OperType operType) {
        this.operType = operType;
    }

}
