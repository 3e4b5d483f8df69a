/*
 * Elects one process at a time to run the Thrift service monitors. Each process adds a sequential
 * node under lockRoot, and the holder of the smallest sequence number starts one
 * ThriftServiceMonitor per enabled config. init joins and runs the first check. Later checks come
 * from the children watcher and from the reconnect listener, and each check starts or stops the
 * monitors when lock ownership changes.
 */
package pw.jalvaro.common.thrift.client.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigManager;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.thrift.client.TransportBuilder;
import pw.jalvaro.core.utils.ZookeeperUtil;
import pw.jalvaro.core.zk.ZookeeperServer;

/**
 * management the ThriftServiceMonitor
 */
public class ThriftServiceMonitorManager {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ThriftServiceMonitorManager.class);

	private ZookeeperServer zookeeperServer;

	private String lockRoot;

	private TransportBuilder transportBuilder;

	private ConfigManager configManager;

	private List<ThriftServiceMonitorConfig> monitorConfigList;

	private CuratorFramework zkClient;

	private String selfLabel;

	/**
	 * Ownership result of the previous check, compared with the new one to decide whether to start
	 * or stop.
	 */
	private AtomicBoolean hasLock = new AtomicBoolean(false);

	/**
	 * Set while a check is pending. A request that arrives while it is already true is folded into
	 * that pending check.
	 */
	private AtomicBoolean signal = new AtomicBoolean(false);

	private ServiceNodeService serviceNodeService;

	private MyConnectionStateListener myConnectionStateListener = new MyConnectionStateListener();

	private NodeListWatcher nodeListWatcher = new NodeListWatcher();

	private List<ThriftServiceMonitor> monitorList = new ArrayList<ThriftServiceMonitor>(
			1);

	public void setZookeeperServer(ZookeeperServer zookeeperServer) {
		this.zookeeperServer = zookeeperServer;
	}

	public void setServiceNodeService(ServiceNodeService serviceNodeService) {
		this.serviceNodeService = serviceNodeService;
	}

	public void setLockRoot(String lockRoot) {
		this.lockRoot = lockRoot;
	}

	public void setTransportBuilder(TransportBuilder transportBuilder) {
		this.transportBuilder = transportBuilder;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setMonitorConfigList(
			List<ThriftServiceMonitorConfig> monitorConfigList) {
		this.monitorConfigList = monitorConfigList;
	}

	/**
	 * monitorConfigList must be set. The lock root and listener come before joining, and the first
	 * check runs last.
	 */
	public void init() throws Exception {

		if (monitorConfigList == null) {
			throw new IllegalStateException("monitorConfigList is not setted.");
		}

		zkClient = zookeeperServer.getClient();
		ZookeeperUtil.safeCreateNode(zkClient, lockRoot, new byte[0]);
		zkClient.getConnectionStateListenable().addListener(
				myConnectionStateListener);

		joinSelf();

		checkLock();
	}

	public synchronized void destroy() {
		stopMonitor();
	}

	private void joinSelf() throws Exception {

		long zkSessionId = zkClient.getZookeeperClient().getZooKeeper()
				.getSessionId();
		String path = lockRoot + '/' + zkSessionId + '-';
		path = ZookeeperUtil.createEphemeralSequentialNode(zkClient, path,
				new byte[0]);
		// Example: lockRoot "/lock" and path "/lock/12345-0000000007" give "12345-0000000007".
		selfLabel = path.substring(lockRoot.length() + 1);
	}

	/**
	 * A reconnected session may have lost its node. If no child starts with the current session
	 * id, the process joins again under a new, higher sequence number.
	 */
	private void checkSelfExists() throws Exception {
		String zkSessionId = zkClient.getZookeeperClient().getZooKeeper()
				.getSessionId()
				+ "";
		List<String> childList = zkClient.getChildren().forPath(lockRoot);
		boolean found = false;
		for (String childName : childList) {
			String[] parts = childName.split("-");
			String name = parts[0];
			if (zkSessionId.equals(name)) {
				found = true;
				break;
			}
		}
		if (!found) {
			joinSelf();
		}
	}

	private boolean tryLock() throws Exception {

		// The watcher is passed on every call because ZooKeeper watches fire only once.
		List<String> childList = zkClient.getChildren().usingWatcher(nodeListWatcher)
				.forPath(lockRoot);
		String minLabel = "";
		long minId = Long.MAX_VALUE;

		String[] parts = null;
		long id = 0;

		// the node with the smallest sequence number holds the lock
		for (String childName : childList) {
			parts = childName.split("-");
			// Example: children "9-0000000003" and "5-0000000001" give minId 1, so "5-0000000001"
			// holds the lock. With no children minLabel stays "" and no one holds it.
			id = Long.parseLong(parts[1]);
			if (id < minId) {
				minId = id;
				minLabel = childName;
			}
		}
		if (selfLabel.equals(minLabel)) {
			return true;
		}

		return false;
	}

	private void checkLock() throws Exception {

		// A stopped client cannot run a check.
		if (zkClient.getState().equals(CuratorFrameworkState.STOPPED)) {
			return;
		}
		
		if (!signal.getAndSet(true)) {
			doCheckLock();
		}
	}

	private synchronized void doCheckLock() throws Exception {
		// Cleared before tryLock, so a request that arrives during the check sets it again and
		// queues another run behind this lock.
		if (signal.getAndSet(false)) {
			boolean getLock = tryLock();
			// Lost the lock: stop. Newly gained it: start. Unchanged: do nothing.
			if (hasLock.getAndSet(getLock)) {
				if (!getLock) {
					stopMonitor();
				}
			} else {
				if (getLock) {
					startMonitor();
				}
			}
		}
	}

	private void startMonitor() {

		for (ThriftServiceMonitorConfig config : monitorConfigList) {

			if (!config.isNeedMonitor()) {
				continue;
			}

			try {
				ThriftServiceMonitor monitor = new ThriftServiceMonitor();
				monitor.setConfig(config);
				monitor.setServiceNodeService(serviceNodeService);
				monitor.setTransportBuilder(transportBuilder);
				monitor.setZkClient(zkClient);

				monitor.start();
				// Added only after start succeeds, so stopMonitor only sees started monitors; one
				// that fails is logged and skipped.
				monitorList.add(monitor);

				if (configManager != null) {
					configManager.registListener(monitor);
				}
			} catch (Exception e) {
				LOGGER.error(
						"can not start monitor for "
								+ config.getClusterType()
								+ '/' + config.getAddressType(), e);
			}
		}
	}

	private void stopMonitor() {

		for (ThriftServiceMonitor monitor : monitorList) {
			if (configManager != null) {
				// Unregistered before stop, so that no config change reaches a monitor while it is
				// stopping.
				configManager.unRegistListener(monitor);
			}
			monitor.stop();
		}

		monitorList.clear();

	}

	private class MyConnectionStateListener implements ConnectionStateListener {

		@Override
		public void stateChanged(CuratorFramework curatorFramework,
				ConnectionState newState) {

			LOGGER.warn("receive a state change, new state = "
					+ newState.name());

			// After a reconnect the node may be gone, so the process rejoins if needed and then
			// re-checks.
			if (newState == ConnectionState.RECONNECTED) {
				try {
					checkSelfExists();
					checkLock();
				} catch (Exception e) {
					LOGGER.error("error occur when do reconnect process.", e);
				}
			}
		}

	}

	private class NodeListWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			// None-type events report connection state rather than child changes; reconnects are
			// handled by the listener.
			if (event.getType() == Watcher.Event.EventType.None) {
				LOGGER.warn("receive a none type event, content = "
						+ event.toString());
				return;
			}

			try {
				// Any change among the children re-runs the election, and tryLock re-arms this
				// watcher.
				checkLock();
			} catch (Exception e) {
				LOGGER.error(
						"error occur when get children for " + lockRoot,
						e);
			}
		}

	};
}
