/*
 * Keeps track of the Thrift service addresses of one cluster type. Each reachable address holds an
 * open transport in alivedTransportMap, and each unreachable one sits in deadMap. The reachable
 * set is mirrored as the children of the cluster root znode. start seeds both maps with
 * refreshNodeList and then runs two loops on their own threads: one echoes every alive transport
 * and sends failures through confirmNodeDead, and the other retries dead addresses and republishes
 * any that connect. A config change and a ZooKeeper reconnect re-sync the lists. stop clears
 * running, waits on the latch for both threads and closes the remaining transports.
 */
package pw.jalvaro.common.thrift.client.monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.config.service.ConfigListener;
import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.thrift.client.HeartBeatClient;
import pw.jalvaro.common.thrift.client.ThriftAddressUtils;
import pw.jalvaro.common.thrift.client.ThriftServiceAddress;
import pw.jalvaro.common.thrift.client.TransportBuilder;
import pw.jalvaro.core.utils.ZookeeperUtil;

public class ThriftServiceMonitor implements ConfigListener {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ThriftServiceMonitor.class);

	/**
	 * Number of connection attempts confirmNodeDead makes before it declares an address dead:
	 * three failed buildTTransport calls in a row.
	 */
	private static final int DEAD_NODE_CONFIRM_RETRY_COUNT = 3;

	private ServiceNodeService serviceNodeService;

	private TransportBuilder transportBuilder;

	private ThriftServiceMonitorConfig config;

	private CuratorFramework zkClient;

	/**
	 * Volatile so that both worker threads see the write made by stop; the loops check it between
	 * addresses and leave a pass early.
	 */
	private volatile boolean running = true;

	/**
	 * Its key set is what refreshZKData publishes as ZooKeeper children. The refresh, heartbeat
	 * and dead-check threads all write it, so a concurrent map is needed.
	 */
	private ConcurrentHashMap<ThriftServiceAddress, TTransport> alivedTransportMap = new ConcurrentHashMap<ThriftServiceAddress, TTransport>();

	/**
	 * Used as a concurrent set, with the same address as key and value.
	 */
	private ConcurrentHashMap<ThriftServiceAddress, ThriftServiceAddress> deadMap = new ConcurrentHashMap<ThriftServiceAddress, ThriftServiceAddress>();

	/**
	 * Counted down once by each of the two workers as its loop exits; stop waits for it to reach
	 * zero.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(2);

	private MyConnectionStateListener myConnectionStateListener = new MyConnectionStateListener();

	private Thread heartBeatThread = null;

	private Thread deadNodeCheckThread = null;

	public void setServiceNodeService(ServiceNodeService serviceNodeService) {
		this.serviceNodeService = serviceNodeService;
	}

	public void setTransportBuilder(TransportBuilder transportBuilder) {
		this.transportBuilder = transportBuilder;
	}

	public void setZkClient(CuratorFramework zkClient) {
		this.zkClient = zkClient;
	}

	public void setConfig(ThriftServiceMonitorConfig config) {
		this.config = config;
	}

	/**
	 * All four setters must be called first. The initial refresh runs before the threads start, so
	 * their first pass already sees populated maps.
	 */
	public void start() throws Exception {

		ZookeeperUtil.safeCreateNode(zkClient, config.getClusterRoot(),
				new byte[0]);
		zkClient.getConnectionStateListenable().addListener(
				myConnectionStateListener);

		refreshNodeList();

		heartBeatThread = new Thread(new HeartBeatWorker(), "HeartBeatWorker");
		deadNodeCheckThread = new Thread(new DeadNodeChecker(),
				"DeadNodeChecker");

		heartBeatThread.start();
		deadNodeCheckThread.start();

		LOGGER.info(config.getName() + " started.");

	}

	public void stop() {

		// Cleared first so that each loop returns at its next check; the interrupts below only end
		// the sleeps early.
		running = false;
		// A reconnect after stop would rebuild the children from the emptied alive map.
		zkClient.getConnectionStateListenable().removeListener(
				myConnectionStateListener);

		if (heartBeatThread != null) {
			heartBeatThread.interrupt();
			heartBeatThread = null;
		}
		if (deadNodeCheckThread != null) {
			deadNodeCheckThread.interrupt();
			deadNodeCheckThread = null;
		}

		try {
			// A timeout is only logged, and stop then goes on to close the transports.
			boolean done = countDownLatch.await(60, TimeUnit.SECONDS);
			if (!done) {
				LOGGER.warn("stop thrift service monitor timeout in 60 seconds.");
			}
		} catch (InterruptedException e) {
			LOGGER.warn("interrupted while wait count down latch in 60 seconds.",
					e);
		}

		for (TTransport transport : alivedTransportMap.values()) {
			transport.close();
		}
		// After this, refreshNodeList would treat every listed address as new.
		alivedTransportMap.clear();

		LOGGER.info(config.getName() + " stopped.");

	}

	@Override
	public void configChanged(String key, Object value) {
		// Only this key, matched case-insensitively, triggers a re-sync; the value is ignored.
		if ("monitor.node.change".equalsIgnoreCase(key)) {
			refreshNodeList();
		}
	}

	/**
	 * Example: the service list is {A,B,C}, alive is {A,D} and dead is {B}. D is removed and
	 * closed, A is kept, B stays dead, and C is connected fresh and lands in either map. The final
	 * set is then published.
	 */
	private void refreshNodeList() {
		List<ServiceNode> serviceNodeList = serviceNodeService
				.getAllByClusterType(config.getClusterType());
		List<ThriftServiceAddress> addressList = ThriftAddressUtils
				.buildThriftServiceList(serviceNodeList,
						config.getAddressType());

		Set<ThriftServiceAddress> addressSet = new HashSet<ThriftServiceAddress>(
				addressList);
		for (ThriftServiceAddress address : alivedTransportMap.keySet()) {
			// Besides finding addresses that are no longer listed, remove drops the kept ones from
			// addressSet, so that only new addresses remain for the connect loop. The concurrent
			// map's iterator tolerates removal during the loop.
			if (!addressSet.remove(address)) {
				TTransport transport = alivedTransportMap.remove(address);
				quietCloseTransport(transport, address);
			}
		}

		for (ThriftServiceAddress address : deadMap.keySet()) {
			if (!addressSet.remove(address)) {
				deadMap.remove(address);
			}
		}

		TTransport transport = null;
		for (ThriftServiceAddress address : addressSet) {
			try {
				transport = transportBuilder.buildTTransport(address.getIp(),
						address.getPort());
				alivedTransportMap.put(address, transport);
			} catch (TTransportException e) {
				LOGGER.warn("can not connect to " + address + " because "
						+ e.getMessage());
				// DeadNodeChecker retries it on its next pass.
				deadMap.put(address, address);
			}
		}

		refreshZKData();
	}

	/**
	 * Makes the children of the cluster root equal to the alive key set by deleting extra children
	 * and creating missing ones. This depends on new ThriftServiceAddress(name) being equal to an
	 * address whose string form is name. Any exception stops the sync part-way and is only logged.
	 */
	private void refreshZKData() {
		try {
			Set<ThriftServiceAddress> set = new HashSet<ThriftServiceAddress>(
					alivedTransportMap.keySet());
			List<String> childList = zkClient.getChildren().forPath(
					config.getClusterRoot());
			ThriftServiceAddress address = null;
			for (String name : childList) {
				address = new ThriftServiceAddress(name);
				if (!set.remove(address)) {
					ZookeeperUtil.deleteNode(zkClient, config.getClusterRoot()
							+ '/' + name);
				}
			}
			for (ThriftServiceAddress addr : set) {
				ZookeeperUtil.createNode(zkClient, config.getClusterRoot() + '/'
						+ addr);
			}
		} catch (Exception e) {
			LOGGER.warn("refresh alived node list to  zookeeper failed.", e);
		}
	}

	/**
	 * One heartbeat pass, followed by confirmation of the failed addresses and a pause of
	 * heartBeatInterval.
	 */
	private void checkAlivedNode() {
		List<ThriftServiceAddress> failedList = new ArrayList<ThriftServiceAddress>(
				alivedTransportMap.size());
		HeartBeatClient client = null;
		ThriftServiceAddress address = null;
		TTransport transport = null;
		for (Map.Entry<ThriftServiceAddress, TTransport> entry : alivedTransportMap
				.entrySet()) {
			address = entry.getKey();
			transport = entry.getValue();

			try {
				// A new client wraps the same transport on every pass, and the transport stays
				// open between passes.
				client = new HeartBeatClient(transport,
						config.getHeartBeatServiceName());
				client.echo();
			} catch (TException e) {
				// An address that refreshNodeList dropped and closed meanwhile is not retried.
				if (alivedTransportMap.remove(address, transport)) {
					// Only the thread whose removal succeeded queues the address for confirmation.
					failedList.add(address);
				}
				quietCloseTransport(transport, address);

				LOGGER.warn("heart beat to " + address
						+ " failed, move it to confirm list.", e);
			}

			if (!running) {
				return;
			}
		}

		confirmNodeDead(failedList);

		try {
			// An interrupt only ends the pause early; run then rechecks running.
			Thread.sleep(config.getHeartBeatInterval());
		} catch (InterruptedException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						"HeartBeatWorker was interrupte while sleep "
								+ config.getHeartBeatInterval() + "ms", e);
			}
		}
	}

	private void quietCloseTransport(TTransport transport,
			ThriftServiceAddress address) {
		// Null or already-closed transports are skipped, and close failures are logged only at
		// debug level.
		if (transport != null && transport.isOpen()) {
			try {
				transport.close();
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("error occur when close transport " + address,
							e);
				}
			}
		}
	}

	private void confirmNodeDead(List<ThriftServiceAddress> list) {
		for (ThriftServiceAddress address : list) {
			confirmNodeDead(address);
			if (!running) {
				return;
			}
		}
	}

	/**
	 * A heartbeat failure does not delete the child, so when a reconnect succeeds the address is
	 * simply put back as alive. Example: two failures followed by a success take n from 3 to 1 and
	 * then return.
	 */
	private void confirmNodeDead(ThriftServiceAddress address) {
		TTransport transport = null;
		TTransportException lastException = null;
		int n = DEAD_NODE_CONFIRM_RETRY_COUNT;
		while (n > 0) {
			try {
				transport = transportBuilder.buildTTransport(address.getIp(),
						address.getPort());
				alivedTransportMap.put(address, transport);
				LOGGER.info(address + " confirmed alived, do not change status.");
				return;
			} catch (TTransportException e) {
				n--;
				lastException = e;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("reconnect to " + address + " failed because "
							+ e.getMessage() + ", left retry count " + n);
				}
			}
			// When stopped, the method returns without marking the address dead.
			if (!running) {
				return;
			}
		}
		// Reached only after every attempt failed, so lastException has been set.
		deadMap.put(address, address);
		try {
			ZookeeperUtil.deleteNode(zkClient, config.getClusterRoot() + '/'
					+ address);
			if (lastException != null) {
				LOGGER.warn(address + " confirmed dead because "
						+ lastException.getMessage() + ", move it to dead list.");
			}
		} catch (Exception e) {
			LOGGER.warn(address + " confirmed dead, but send to zookeeper failed", e);
		}
	}

	/**
	 * One pass over the dead addresses. A connected address that is still in deadMap is moved to
	 * the alive map before its ZooKeeper child is created, so a ZooKeeper failure leaves it alive
	 * and is only logged.
	 */
	private void checkDeadNode() {
		for (ThriftServiceAddress address : deadMap.keySet()) {
			try {
				TTransport transport = transportBuilder.buildTTransport(
						address.getIp(), address.getPort());
				if (deadMap.remove(address) == null) {
					// refreshNodeList dropped the address while it was connecting.
					quietCloseTransport(transport, address);
					continue;
				}
				alivedTransportMap.put(address, transport);
				ZookeeperUtil.createNode(zkClient, config.getClusterRoot() + '/'
						+ address);
				LOGGER.info(address + " become alived.");
			} catch (TTransportException e) {
				// The address stays in deadMap and is tried again on the next pass.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("can not connect to " + address + " because "
							+ e.getMessage());
				}
			} catch (Exception e) {
				LOGGER.warn(address + " become alived, but send to zookeeper failed", e);
			}
			if (!running) {
				return;
			}
		}
		try {
			// Pause between passes over the dead addresses.
			Thread.sleep(config.getDeadNodeRetryInterval());
		} catch (InterruptedException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(
						"DeadNodeChecker was interrupte while sleep "
								+ config.getDeadNodeRetryInterval() + "ms", e);
			}
		}
	}

	/**
	 * On a session reconnect, rewrites the cluster root's children from the current alive map.
	 */
	private class MyConnectionStateListener implements ConnectionStateListener {

		@Override
		public void stateChanged(CuratorFramework curatorFramework,
				ConnectionState newState) {

			LOGGER.warn("receive a state change, new state = "
					+ newState.name());

			if (newState == ConnectionState.RECONNECTED) {
				try {
					refreshZKData();
				} catch (Exception e) {
					LOGGER.error("error occur when do reconnect process.", e);
				}
			}
		}
	}

	/**
	 * Runs heartbeat passes until running is false, then counts the latch down once.
	 */
	private class HeartBeatWorker implements Runnable {

		@Override
		public void run() {
			while (running) {
				checkAlivedNode();
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("HeartBeatWorker is done");
			}
			countDownLatch.countDown();
		}
	}

	/**
	 * Same shape as HeartBeatWorker, but runs dead-node passes.
	 */
	private class DeadNodeChecker implements Runnable {
		@Override
		public void run() {
			while (running) {
				checkDeadNode();
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("DeadNodeChecker is done");
			}
			countDownLatch.countDown();
		}
	}
}
