/*
 * Makes each take of a daemon job run under a ZooKeeper inter-process mutex for that job, so
 * across processes only the holder of the mutex takes data at a given moment.
 * takeDataWithoutException gets a mutex from ZookeeperUtils on every call and acquires it, either
 * with no limit or within the job's cluster timeout. It then rechecks the stop flag and calls the
 * inherited takeDataSynchronized, and its finally block frees the mutex. release() frees the mutex
 * before the base class stops the worker.
 */
package pw.jalvaro.common.job.daemon;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.job.ZookeeperUtils;

public class ClusterDaemonJobGuardian extends DaemonJobGuardian
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterDaemonJobGuardian.class);
	
	private InterProcessMutex clusterLock;
	
	public ClusterDaemonJobGuardian(DaemonJobTask daemonJobTask)
	{
		super(daemonJobTask);
	}
	
	@Override
	protected Object takeDataWithoutException()
	{
		try
		{
			// A new mutex object on the job's lock path is made for every take. The field keeps it
			// so that releaseClusterLock can free it later.
			clusterLock = ZookeeperUtils.getInstance().getJobClusterLock(getDaemonJobTask().getJobDefinition());
			// The cast assumes a DaemonJobDefinition. Any other type throws, lands in the catch,
			// and the take returns null.
			DaemonJobDefinition jobDefinition = (DaemonJobDefinition)getDaemonJobTask().getJobDefinition();
			//try to get clusterLock;
			if(jobDefinition.getClusterTimeout() <= 0)
			{
				LOGGER.debug("try get cluster lock for job [ {} ].", getDaemonJobTask().getJobDefinition().getJobName());
				clusterLock.acquire();
				LOGGER.debug("try get cluster lock for job [ {} ] success.", getDaemonJobTask().getJobDefinition().getJobName());
				// Acquiring can block for a long time, so the stop flag is checked again.
				// Returning null sends run() back to its own stop check, which ends the loop.
				if(isStop())
				{
					LOGGER.info("job [ {} ] is stop.", getDaemonJobTask().getJobDefinition().getJobName());
					return null;
				}
				return takeDataSynchronized();
			}
			else
			{
				LOGGER.debug("try get cluster lock for job [ {} ].", getDaemonJobTask().getJobDefinition().getJobName());
				// With clusterTimeout set to 5000, for example, the wait lasts at most 5 s. A
				// false result means the lock was not obtained in time; null is returned and run()
				// tries again.
				if(clusterLock.acquire(jobDefinition.getClusterTimeout(), TimeUnit.MILLISECONDS))
				{
					LOGGER.debug("try get cluster lock for job [ {} ] success.", getDaemonJobTask().getJobDefinition().getJobName());
					if(isStop())
					{
						LOGGER.info("job [ {} ] is stop.", getDaemonJobTask().getJobDefinition().getJobName());
						return null;
					}
					return takeDataSynchronized();
				}
				else
				{
					LOGGER.info("try get cluster lock for job [ {} ] failed.", getDaemonJobTask().getJobDefinition().getJobName());
					return null;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as one thrown while acquiring or by the cast, gives null here,
			// so the worker loop keeps running.
			LOGGER.error("Take Data for job [ {} ] Faile.", getDaemonJobTask().getJobDefinition().getJobName(), e);
			return null;
		}
		finally
		{
			// The lock is freed after every take that got it, so handling of the data runs outside
			// it. Release errors are only logged.
			releaseClusterLock();
		}
	}
	
	private void releaseClusterLock()
	{
		// The mutex is freed only by the thread that owns it. A call from another thread, such as
		// release() during a stop, does nothing here.
		if(null != clusterLock && clusterLock.isOwnedByCurrentThread())
		{
			try
			{
				clusterLock.release();
				LOGGER.info("release cluster lock for job [ {} ] success.", getDaemonJobTask().getJobDefinition().getJobName());
			}catch(Exception e)
			{
				LOGGER.error("release lock for job [ {} ] failed, caught by [ {} ].", getDaemonJobTask().getJobDefinition().getJobName(), e.getMessage());
			}
		}
	}
	
	@Override
	public void release()
	{
		// The mutex is freed first if the calling thread holds it; the base class then sets the
		// stop flag and wakes the worker.
		releaseClusterLock();
		super.release();
	}
	
}
