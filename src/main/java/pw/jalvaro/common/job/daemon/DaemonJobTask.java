/*
 * Base for daemon job tasks; subclasses supply takeData, available and doTask. handle wraps one
 * doTask call with preHandle and afterCompletion and passes any exception to handleException. It
 * records the run through doRecord in every case, using a new record and context for each call.
 */
package pw.jalvaro.common.job.daemon;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.JobExecuteContext;
import pw.jalvaro.common.job.JobExecuteRecord;
import pw.jalvaro.common.job.JobTask;

/**
 * 不支持多线程处理数据
 * @param <T>
 */
public abstract class DaemonJobTask<T> extends JobTask<DaemonJobDefinition>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobTask.class);
	public void handle(T data)
	{
		JobExecuteRecord jobExecuteRecord = this.createJobExecuteRecord();
		JobExecuteContext context = new JobExecuteContext(this.getJobDefinition());
		try
		{
			preHandle(context, jobExecuteRecord);
			doTask(context, jobExecuteRecord, data);
			afterCompletion(context, jobExecuteRecord);
		}
		catch(Exception e)
		{
			LOGGER.error("job [ {} ] handle data [ {} ] failed. cause by exception [ {} ]", getJobDefinition().getJobName(), ReflectionToStringBuilder.toString(data), e.getMessage());
			handleException(context, jobExecuteRecord, e);
		}
		finally
		{
			doRecord(jobExecuteRecord);
		}
	}
	
	/**
	 * 执行定义的任务；不要将抛出的异常吞掉；不支持线程池处理；异常原因不要过多，设置为能够定位问题的type
	 * @param context
	 * @param jobExecuteRecord
	 * @param data
	 */
	public abstract void doTask(JobExecuteContext context, JobExecuteRecord jobExecuteRecord, T data);
	
	/**
	 * May block. Returning null, or data for which available is false, makes the guardian wait and
	 * then call it again.
	 */
	public abstract T takeData() throws InterruptedException;
	
	public abstract boolean available(T data);
}
