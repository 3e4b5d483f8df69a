package pw.jalvaro.common.job;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.zk.ZookeeperServer;

/**
 * Process-wide helper. The server and the path prefix are static, so every caller of getInstance
 * shares them.
 */
public class ZookeeperUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperUtils.class);

	private static volatile ZookeeperServer zookeeperServer;

	private static final ZookeeperUtils ZKUTILS = new ZookeeperUtils();
	
	private static final String LOCK_PATH_PREFIX = "/interprocessmutex_lock";

	private static String pathPrefix;
	private final Object lock = new Object();
	private static final long DEFAULT_WAIT = 3000L;

	public static ZookeeperUtils getInstance()
	{
		return ZKUTILS;
	}
	
	public InterProcessMutex getJobClusterLock(JobDefinition jobDefinition)
	{
		// The lock node sits under the job's own path. For example, prefix "/jobs/" and job "a"
		// give "/jobs/a/interprocessmutex_lock", so every process with the same prefix and job
		// name contends for one mutex.
		return new InterProcessMutex(getZookeeperServer().getClient(), getRealPath(jobDefinition.getJobName()) + LOCK_PATH_PREFIX);
	}
	
	public void setZookeeperServer(ZookeeperServer zookeeperServer)
	{
		doSetZookeeperServer(zookeeperServer);
	}
	
	private void doSetZookeeperServer(ZookeeperServer zookeeperServer)
	{
		synchronized(lock)
		{
			ZookeeperUtils.zookeeperServer = zookeeperServer;
			// Wakes callers blocked in getZookeeperServer until a server is set.
			lock.notifyAll();
		}
	}

	public ZookeeperServer getZookeeperServer()
	{
		synchronized (lock)
		{
			try
			{
				// The loop rechecks every DEFAULT_WAIT ms, so callers block until a server is set.
				// An interrupt ends the wait, keeps the thread's interrupt flag, and the current
				// value is returned as it is.
				while (null == zookeeperServer)
				{
					lock.wait(DEFAULT_WAIT);
				}
			} catch (InterruptedException e)
			{
				LOGGER.error("wait failed.", e);
				Thread.currentThread().interrupt();
			}
			return zookeeperServer;
		}

	}

	public static void setPathPrefix(String pathPrefix)
	{
		ZookeeperUtils.pathPrefix = pathPrefix;
		// Guarantees a trailing slash so getRealPath can concatenate directly: "/jobs" becomes
		// "/jobs/". An empty prefix throws from charAt.
		if (ZookeeperUtils.pathPrefix.charAt(ZookeeperUtils.pathPrefix.length() - 1) != '/')
		{
			ZookeeperUtils.pathPrefix = ZookeeperUtils.pathPrefix + '/';
		}
	}

	public boolean safeCreateNode(CreateMode mode, String pPath, Serializable value)
	{
		String path = getRealPath(pPath);
		// An absolute path splits with an empty first element, so the loop starts at index 1.
		// Blank segments from double slashes are skipped.
		String[] paths = path.split("/");
		StringBuilder curPath = new StringBuilder("");
		String s = null;
		try
		{
			// create every parent node (all segments except the last) before the node itself,
			// e.g. for /node1/node2/node3 the nodes /node1 and /node1/node2 are created first
			for (int i = 1; i < paths.length - 1; i++)
			{
				s = paths[i];
				if (StringUtils.isBlank(s))
				{
					continue;
				}
				curPath.append('/').append(s);
				// Parents are persistent, whatever the node's CreateMode. Their failures are only
				// logged, and the final create decides the result.
				tryCreate(CreateMode.PERSISTENT, curPath);
			}
			getZookeeperServer().getClient().create().withMode(mode)
					.forPath(path, SerializationUtils.serialize(value));
			return true;
		} catch (KeeperException.NodeExistsException e)
		{
			LOGGER.debug("node '" + path + "' is already existed.");
			// An existing node gives false, so callers can use this as create-if-absent.
			return false;
		} catch (Exception e)
		{
			LOGGER.error("Failed Create Node", e);
			return false;
		}
	}

	private void tryCreate(CreateMode mode, StringBuilder curPath)
	{
		try
		{
			getZookeeperServer().getClient().create().withMode(mode)
					.forPath(curPath.toString(), new byte[] {});
		} catch (KeeperException.NodeExistsException e)
		{
			LOGGER.debug("node '" + curPath + "' is already existed.");
		} catch (Exception e)
		{
			LOGGER.error("Failed Create Node", e);
		}
	}

	/**
	 * get the deserialized value of the node; returns null if the node does not exist or reading fails.
	 * @param path
	 * @return
	 */
	public Object getNode(String path)
	{
		byte[] data = null;
		try
		{
			data = getZookeeperServer().getClient().getData().forPath(getRealPath(path));
		} catch (KeeperException.NoNodeException e)
		{
			LOGGER.debug("last scheduled fire time not exists.");
			return null;
		} catch (Exception e)
		{
			LOGGER.error("Failed  getLastScheduledFireTime", e);
			return null;
		}
		return SerializationUtils.deserialize(data);
	}

	public boolean safeDeleteNode(String path)
	{
		try
		{
			getZookeeperServer().getClient().delete().forPath(getRealPath(path));
			return true;
		} catch (KeeperException.NoNodeException e)
		{
			LOGGER.debug("node '" + path + "' is already existed.");
			// A missing node counts as deleted.
			return true;
		} catch (Exception e)
		{
			return false;
		}
		
	}
	
	public boolean checkExists(String path)
	{
		Stat stat;
		try
		{
			stat = getZookeeperServer().getClient().checkExists().forPath(getRealPath(path));
		}
		catch(Exception e)
		{
			// Any error is reported the same as a missing node.
			return false;
		}
		if(null == stat)
		{
			return false;
		}
		return true;
	}
	
	
	private String getRealPath(String path)
	{
		// setPathPrefix must be called first; every path here is relative to that prefix.
		return pathPrefix + path;
	}
	
}
