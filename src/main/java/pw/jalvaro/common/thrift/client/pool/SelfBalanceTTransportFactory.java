/*
 * Spreads transports over the servers listed as children of a ZooKeeper root node and keeps that
 * list and a per-server link limit current through a child watcher and a reconnect listener.
 * Pooled creation tries servers from the fewest open links upward, using the link counts that
 * TTransportManager shares with every wrapper, and non-pooled creation picks servers at random.
 * When every listed server fails, it falls back to the registry's nodes for the cluster type that
 * were not already tried, and when the live list and the registry are both empty it uses the
 * backup address. init must run before the pool creates objects.
 */
package pw.jalvaro.common.thrift.client.pool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.thrift.client.ThriftAddressUtils;
import pw.jalvaro.common.thrift.client.ThriftServiceAddress;
import pw.jalvaro.core.utils.ZookeeperUtil;

public class SelfBalanceTTransportFactory extends AbstractTTransportFactory {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SelfBalanceTTransportFactory.class);
	private ServiceNodeService serviceNodeService;

	private CuratorFramework zkClient;
	private final Random random = new Random();
	private MyConnectionStateListener myConnectionStateListener = new MyConnectionStateListener();
	/**
	 * Replaced as a whole on each refresh and never changed in place, so readers can iterate it
	 * without locking.
	 */
	private volatile List<ThriftServiceAddress> alivedAddressList = new ArrayList<>(
			0);
	/**
	 * Share of the pool's maxActive allowed per live server; 0 means no list is known and
	 * validateObject applies no per-server cap.
	 */
	private volatile int maxActivePerRoute = 0;
	private NodeListWatcher nodeListWatcher = new NodeListWatcher();

	public SelfBalanceTTransportFactory() {
		super();
	}

	public void setServiceNodeService(ServiceNodeService serviceNodeService) {
		this.serviceNodeService = serviceNodeService;
	}

	public void setZkClient(CuratorFramework zkClient) {
		this.zkClient = zkClient;
	}

	public void init() throws Exception {
		// The root must exist before getChildren can list it and set a watch on it;
		// refreshZKNodeList then fills the live list and sets the first watch.
		ZookeeperUtil.safeCreateNode(zkClient, config.getZkRoot(), new byte[0]);
		zkClient.getConnectionStateListenable().addListener(
				myConnectionStateListener);
		refreshZKNodeList();
	}

	@Override
	public TTransportWrapper makeObject() throws TTransportException {
		// Pooled creation orders the listed addresses by their link counts in linkCountMap.
		if (alivedAddressList.isEmpty()) {
			// No live servers are known, so creation falls back to the registry's nodes, or the
			// backup address if the registry has none.
			return buildTTransportFromAllNode();
		}

		return buildTTransportByOrder();
	}

	@Override
	public TTransport makeNoPooledTTransport() throws TTransportException {
		if (alivedAddressList.isEmpty()) {
			return buildTTransportFromAllNode();
		} else {
			// randomBuildTTransport removes entries from the list it is given, so it works on a
			// copy, and the set keeps every live address for excluding later.
			List<ThriftServiceAddress> list = new ArrayList<>(
					alivedAddressList);
			Set<ThriftServiceAddress> set = new HashSet<>(list);
			try {
				return randomBuildTTransport(list);
			} catch (TTransportException e) {
				// Registry nodes that were already in the live list are skipped, so only servers
				// not yet tried are attempted.
				list = getLeftStaticNodes(set);
				if (list.isEmpty()) {
					throw e;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug(
									"build transport from alived addresses failed, try another static addresses.",
									e);
				}
				return randomBuildTTransport(list);
			}
		}
	}

	@Override
	public boolean validateObject(TTransportWrapper transport) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("current max active per route is " + maxActivePerRoute);
		}
		// n is the count before the decrement. If the server already has more links than its
		// share, for example n = 4 with a share of 3, the count stays lowered and
		// needDecrementCount is cleared so realClose does not lower it again when the pool
		// destroys the link; otherwise the decrement is undone. A server with no counter, meaning
		// it is not in the live list, fails validation.
		if (maxActivePerRoute > 0) {
			AtomicInteger count = transportManager.linkCountMap.get(
					transport.getAddress());
			if (count == null) {
				return false;
			}

			int n = count.getAndDecrement();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("transport " + transport.getAddress() + " count is "
						+ n);
			}
			if (n > maxActivePerRoute) {
				transport.setNeedDecrementCount(false);
				return false;
			} else {
				count.incrementAndGet();
			}
		}

		boolean alived = true;
		// getTransport marks a wrapper busy when it is borrowed, so the test on return only marks
		// it idle again; the heartbeat runs only when the wrapper was already idle, as in an
		// eviction run.
		if (transport.getAndSetIdle(true)) {
			alived = transport.validate();
		}
		return alived;
	}

	private <T extends TTransport> T buildTTransportFromAllNode() throws TTransportException {
		List<ServiceNode> serviceNodeList = serviceNodeService
				.getAllByClusterType(config.getClusterType());
		if (serviceNodeList.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("cluster nodes is empty, use backup address "
						+ config.getBackupAddress());
			}
			// An empty registry list leaves the backup address as the only target.
			return buildTTransport(config.getBackupAddress());
		}

		List<ThriftServiceAddress> list = ThriftAddressUtils
				.buildThriftServiceList(serviceNodeList,
						config.getAddressType());
		return randomBuildTTransport(list);
	}

	private <T extends TTransport> T randomBuildTTransport(
			List<ThriftServiceAddress> list) throws TTransportException {

		ThriftServiceAddress address = null;
		// Each address that fails is removed and another is picked at random until one is left;
		// the list must hold at least one entry.
		while (list.size() > 1) {
			address = list.remove(random.nextInt(list.size()));
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("random select address " + address);
				}
				return buildTTransport(address);
			} catch (TTransportException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug(
									"connect to address " + address
											+ " failed, try another again.", e);
				}
			}
		}

		// The last address is tried without a catch, so its exception reaches the caller.
		address = list.get(0);
		return buildTTransport(address);
	}

	/**
	 * Synchronized so that concurrent pooled creations read link counts that already include links
	 * built just before, since each wrapper raises its count in its constructor.
	 */
	private synchronized TTransportWrapper buildTTransportByOrder()
			throws TTransportException {
		List<ThriftServiceAddress> list = buildOrderedAddressList();
		if (list.isEmpty()) {
			// A refresh emptied the alive list after makeObject checked it.
			return buildTTransportFromAllNode();
		}
		Set<ThriftServiceAddress> set = new HashSet<>(list);

		try {
			return buildTTransportFromOrderedList(list);
		} catch (TTransportException e) {
			list = getLeftStaticNodes(set);
			if (list.isEmpty()) {
				throw e;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER
						.debug(
								"build transport from alived addresses failed, try another static addresses.",
								e);
			}
			return randomBuildTTransport(list);
		}
	}

	private TTransportWrapper buildTTransportFromOrderedList(
			List<ThriftServiceAddress> list) throws TTransportException {
		ThriftServiceAddress address = null;
		// Tried in least-loaded order; each failed address is dropped, and the last one's
		// exception propagates.
		while (list.size() > 1) {
			address = list.remove(0);
			try {
				return buildPooledTTransport(address);
			} catch (TTransportException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug(
									"connect to address " + address
											+ " failed, try another again.", e);
				}
			}
		}
		address = list.get(0);
		return buildPooledTTransport(address);
	}

	/**
	 * The listed addresses sorted by current link count, least-loaded first. Ties keep the listed
	 * order. An address without links counts 0, so newly listed addresses are preferred; addresses
	 * in the map that are not listed (fallback nodes) are left out.
	 */
	private List<ThriftServiceAddress> buildOrderedAddressList() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("current ref count map is " + transportManager.linkCountMap.toString());
		}
		TreeMap<Integer, List<ThriftServiceAddress>> orderMap = new TreeMap<Integer, List<ThriftServiceAddress>>();
		for (ThriftServiceAddress address : alivedAddressList) {
			AtomicInteger count = transportManager.linkCountMap.get(address);
			int links = count == null ? 0 : count.get();
			List<ThriftServiceAddress> list = orderMap.get(links);
			if (list == null) {
				list = new ArrayList<>(1);
				orderMap.put(links, list);
			}
			list.add(address);
		}

		List<ThriftServiceAddress> addressList = new ArrayList<>(
				transportManager.linkCountMap.size());
		for (List<ThriftServiceAddress> subList : orderMap.values()) {
			for (ThriftServiceAddress address : subList) {
				addressList.add(address);
			}
		}

		return addressList;
	}

	private List<ThriftServiceAddress> getLeftStaticNodes(
			Set<ThriftServiceAddress> ignoreNodes) {
		List<ServiceNode> serviceNodeList = serviceNodeService
				.getAllByClusterType(config.getClusterType());
		List<ThriftServiceAddress> list = ThriftAddressUtils
				.buildThriftServiceList(serviceNodeList,
						config.getAddressType());

		// Removes in place without advancing i, so the entry that moves into slot i is checked
		// next.
		int i = 0;
		while (i < list.size()) {
			ThriftServiceAddress address = list.get(i);
			if (ignoreNodes.contains(address)) {
				list.remove(i);
				continue;
			}
			i++;
		}

		return list;
	}

	private class NodeListWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			// A None-type event reports a connection state change rather than a child change, so
			// the list is left alone and MyConnectionStateListener refreshes it after a reconnect.
			if (event.getType() == Watcher.Event.EventType.None) {
				LOGGER.warn("receive a none type event, content = "
						+ event.toString());
				return;
			} else {
				try {
					refreshZKNodeList();
				} catch (Exception e) {
					LOGGER
							.error(
									"error occur when get children for "
											+ config.getZkRoot(), e);
				}
			}
		}
	}

	private void refreshZKNodeList() throws Exception {
		if (zkClient.getState().equals(CuratorFrameworkState.STOPPED)) {
			return;
		}

		// ZooKeeper watches fire only once, so every refresh sets the watcher again to hear the
		// next change.
		List<String> childList = zkClient.getChildren().usingWatcher(nodeListWatcher)
				.forPath(config.getZkRoot());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("current alived node is " + childList.toString());
		}

		// add or remove connection links.
		Set<ThriftServiceAddress> newAddressSet = new HashSet<>(childList
				.size());
		List<ThriftServiceAddress> list = new ArrayList<ThriftServiceAddress>(
				childList.size());
		for (String name : childList) {
			ThriftServiceAddress address = new ThriftServiceAddress(name);
			newAddressSet.add(address);
			list.add(address);

		}

		alivedAddressList = list;
		int alivedCount = alivedAddressList.size();
		if (alivedCount > 0) {
			// Rounded share of maxActive per live server, for example maxActive 10 over 3 servers
			// gives round(3.33) = 3.
			maxActivePerRoute = Math.round((float) config.getMaxActive()
					/ alivedCount);
		} else {
			maxActivePerRoute = 0;
		}

		// newAddressSet.remove both tests whether a counted address is still listed and leaves
		// only the newly listed addresses for the next loop; counters for unlisted addresses are
		// dropped.
		for (ThriftServiceAddress addr : transportManager.linkCountMap.keySet()) {
			if (!newAddressSet.remove(addr)) {
				// the address will be delete immediately.
				transportManager.linkCountMap.remove(addr);
			}
		}
		for (ThriftServiceAddress addr : newAddressSet) {
			AtomicInteger count = new AtomicInteger(0);
			// A link built to the new list since the loop above keeps its counter.
			transportManager.linkCountMap.putIfAbsent(addr, count);
		}
	}

	private class MyConnectionStateListener implements ConnectionStateListener {

		@Override
		public void stateChanged(CuratorFramework curatorFramework,
				ConnectionState newState) {

			LOGGER.warn("receive a state change, new state = "
					+ newState.name());
			// After a reconnect the watch may have been lost, so the list is read again and a new
			// watch is set.
			if (newState == ConnectionState.RECONNECTED) {
				// we will refresh all cluster's node list.
				try {
					refreshZKNodeList();
				} catch (Exception e) {
					LOGGER.error("error occur when do reconnect process.", e);
				}
			}
		}
	}
}
