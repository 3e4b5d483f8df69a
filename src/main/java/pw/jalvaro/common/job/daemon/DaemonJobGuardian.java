/*
 * Runs one worker loop for a daemon job: take data, pass it to the task, and repeat until stopped.
 * Taking happens under a monitor owned by this guardian. When the task gives null or data it
 * rejects, the worker waits on that monitor until active() notifies it or the wait times out, then
 * takes again. release() sets the stop flag, interrupts the worker and notifies, which ends both
 * the wait and the outer loop. Subclasses override takeDataWithoutException and reuse
 * takeDataSynchronized.
 */
package pw.jalvaro.common.job.daemon;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.log.LoggerUtil;

public class DaemonJobGuardian implements Runnable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DaemonJobGuardian.class);
	
	private DaemonJobTask daemonJobTask;
	
	/**
	 * One monitor is shared by the waits in takeDataSynchronized and the notify in active().
	 */
	private final Object lock = new Object();
	
	private volatile boolean ifStop = false;
	
	private volatile Thread worker;
	
	public  DaemonJobGuardian(DaemonJobTask daemonJobTask)
	{
		this.daemonJobTask = daemonJobTask;
	}
	
	@Override
	public void run()
	{
		Object data = null;
		// The running thread is stored so that release(), called from another thread, can
		// interrupt it.
		worker = Thread.currentThread();
		while(true)
		{
			try
			{
				LoggerUtil.regiestThreadLocalLog();
				if(isStop())
				{
					LOGGER.info("job [ {} ] is stop.", getDaemonJobTask().getJobDefinition().getJobName());
					break;
				}
				data = takeDataWithoutException();
				// A null take, whether from a stop, a lock failure or an error, loops back. The
				// stop check at the top then ends the loop, or the take is tried again.
				if(null == data)
				{
					continue;
				}

				// This second check keeps data taken during a stop from being handled.
				if(isStop())
				{
					LOGGER.info("job [ {} ] is stop.", getDaemonJobTask().getJobDefinition().getJobName());
					break;
				}
				LOGGER.debug("Job:" + daemonJobTask.getJobDefinition().getJobName() + " Start Handler Data [ "
						+ ReflectionToStringBuilder.toString(data) + " ]");
				handleDataWithoutException(data);
			}
			catch(Exception e)
			{
				// An Exception never ends the thread: it is logged and the loop goes on, and only
				// the stop flag breaks out.
				LOGGER.warn("[taskException]",e);
			}
		}
	}
	
	protected Object takeDataWithoutException()
	{
		try
		{
			return takeDataSynchronized();
		}
		catch(Exception e)
		{
			LOGGER.error("Take Data Faile.", e);
			return null;
		}
	}
	
	protected final Object takeDataSynchronized()
	{
		try
		{
			synchronized (lock)
			{
				// takeData runs while the monitor is held, so a blocking takeData also blocks
				// callers of active() until it returns.
				Object obj = daemonJobTask.takeData();
				DaemonJobDefinition jobDefinition = null;
				boolean available = daemonJobTask.available(obj);
				// If waitDataTimeout is -1, the worker waits until notified. If it is 2000, the
				// worker also retakes every 2 s without a notify. ifStop is checked so a stopping
				// worker does not start to wait.
				while(!ifStop && (null == obj || !available))
				{
					LOGGER.info("try wait data for job [ " + daemonJobTask.getJobDefinition().getJobName() + " ] ");
					jobDefinition = (DaemonJobDefinition)daemonJobTask.getJobDefinition();
					if(jobDefinition.getWaitDataTimeout() <= 0)
					{
						lock.wait();
					}
					else
					{
						lock.wait(jobDefinition.getWaitDataTimeout());
					}
					if(isStop())
					{
						LOGGER.info("job [ {} ] is stop.", getDaemonJobTask().getJobDefinition().getJobName());
						break;
					}
					obj = daemonJobTask.takeData();
					available = daemonJobTask.available(obj);
				}
				
				return obj;
			}
		}catch(InterruptedException e)
		{
			// An interrupt, such as one from release(), gives null, so run() reaches its stop
			// check.
			LOGGER.error("Failed Take Data", e);
			return null;
		}
		catch(Exception e)
		{
			LOGGER.error("Failed Take Data", e);
			return null;
		}
	}
	
	private void handleDataWithoutException(Object data)
	{
		try
		{
			daemonJobTask.handle(data);
		}catch(Exception e)
		{
			LOGGER.error("Data : [ " + ReflectionToStringBuilder.toString(data) + " ] Handle Failed.", e);
		}
	}

	public DaemonJobTask getDaemonJobTask()
	{
		return daemonJobTask;
	}

	/**
	 * Wakes every thread waiting on this guardian's monitor so it calls takeData again.
	 */
	public void active()
	{
		LOGGER.info("try to active job [ " + daemonJobTask.getJobDefinition().getJobName() + " ]");
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}
	
	public boolean isStop()
	{
		return ifStop;
	}

	public void release()
	{
		LOGGER.info("try to release job [ " + daemonJobTask.getJobDefinition().getJobName() + " ]");
		// The flag is set before the interrupt and the notify so the woken waiter sees the stop and
		// leaves its loop. The interrupt breaks a takeData that blocks while holding the lock, which
		// active() needs.
		ifStop = true;
		Thread current = worker;
		if(null != current)
		{
			current.interrupt();
		}
		active();
	}
	
}
