/*
 * Base for tasks run by QuartzJobExecutor; subclasses implement only doTask. execute creates the
 * record and context and runs the pre-handle, task and completion steps.
 */
package pw.jalvaro.common.job.quartz;

import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobTask;

/**
 * quartz方式定时任务
 * 
 */
public abstract class QuartzJobTask extends JobTask<QuartzJobDefinition> {

    public abstract void doTask(JobExecuteContext context, JobExecuteRecord jobExecuteRecord);

    public void execute() {
        JobExecuteRecord jobExecuteRecord = createJobExecuteRecord();

        JobExecuteContext context = new JobExecuteContext(getJobDefinition());
        try {
            preHandle(context, jobExecuteRecord);
            doTask(context, jobExecuteRecord);
            afterCompletion(context, jobExecuteRecord);
        } catch (Exception e) {
            handleException(context, jobExecuteRecord, e);
        } finally {
            // In the finally block, so the record is written after success and failure alike.
            doRecord(jobExecuteRecord);
        }
    }
}
