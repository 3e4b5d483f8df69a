/*
 * Runs a daemon job by handing itself to DaemonJobScheduler on start and stop. The scheduler's
 * methods are synchronized, so a start and a stop never run at the same time.
 */
package pw.jalvaro.common.job.daemon;

import pw.jalvaro.common.job.Job;
import pw.jalvaro.common.job.exception.JobException;

/**
 * 默认的daemon job运行模型:
 * 1.获取数据工作由单线程(或设定的线程)完成;
 * 2.增加支持集群模式
 */
public class DaemonJob extends Job<DaemonJobDefinition>
{
	private static final long serialVersionUID = -4441327720941908946L;

	public DaemonJob(DaemonJobDefinition jobDefinition)
	{
		super(jobDefinition);
	}

	@Override
	public void start() throws JobException
	{
		DaemonJobScheduler.startJob(this);
	}

	@Override
	public void stop() throws JobException
	{
		DaemonJobScheduler.stopJob(this);
	}

}
