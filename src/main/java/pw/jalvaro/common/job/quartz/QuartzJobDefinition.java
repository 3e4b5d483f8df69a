/*
 * Adds a cron expression to the shared job definition. QuartzJob.start builds the trigger from it,
 * so the expression is parsed when the job starts, not when it is set.
 */
package pw.jalvaro.common.job.quartz;

import pw.jalvaro.common.job.JobDefinition;

/**
 * quartz方式定义的任务
 * 
 */
public class QuartzJobDefinition extends JobDefinition {
    /** 版本 */
    private static final long serialVersionUID = 333682977844524931L;

    /** 定时器表达式 */
    private String cron;

    public QuartzJobDefinition() {
        super();
    }

    /**
     * Called from the Thrift service with the default model name and the requested job name.
     */
    public QuartzJobDefinition(String model, String jobName) {
        super(model, jobName);
    }

    public String getCron() {
        return cron;
    }

    /**
     * @param cron
     *            要设置的 cron
     */
    public void setCron(String cron) {
        this.cron = cron;
    }
}
