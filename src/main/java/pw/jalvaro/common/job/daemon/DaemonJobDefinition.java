package pw.jalvaro.common.job.daemon;

import pw.jalvaro.common.job.JobDefinition;

public class DaemonJobDefinition extends JobDefinition
{
	private static final long serialVersionUID = 7739680131589511809L;
	/**
	 * Guardian threads started per job. The scheduler treats zero or less as 1.
	 */
	private int threadNumber = 1;
	/**
	 * if waitDataTimeout <= 0,then wait with no timeout
	 * else wait for waitDataTimeout ms , may be interrupt
	 * */
	private long waitDataTimeout = -1L;
	/**
	 * if clusterTimeout <= 0 then will wait for acquire cluster lock with no timeout
	 * */
	private long clusterTimeout = -1L;

	public DaemonJobDefinition()
	{
		
	}
	
	public DaemonJobDefinition(String model, String jobName)
	{
		super(model, jobName);
	}

	public int getThreadNumber()
	{
		return threadNumber;
	}

	public void setThreadNumber(int threadNumber)
	{
		this.threadNumber = threadNumber;
	}

	public long getWaitDataTimeout()
	{
		return waitDataTimeout;
	}

	public void setWaitDataTimeout(long waitDataTimeout)
	{
		this.waitDataTimeout = waitDataTimeout;
	}

	public long getClusterTimeout()
	{
		return clusterTimeout;
	}

	public void setClusterTimeout(long clusterTimeout)
	{
		this.clusterTimeout = clusterTimeout;
	}
}
