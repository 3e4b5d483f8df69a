/*
 * Owns the pool of framed transports for one Thrift service and the per-address link counts shared
 * with the factories and wrappers. initPool copies the settings into the pool config and picks the
 * factory: self-balancing through ZooKeeper when no load-balance address is configured, otherwise
 * the fixed address; the setters must run first, and getTransport needs initPool to have set the
 * factory. The pool itself is built lazily on first borrow or return. Wrappers come back here
 * through their own close.
 */
package pw.jalvaro.common.thrift.client.pool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.monitor.service.ServiceNodeService;
import pw.jalvaro.common.thrift.client.ThriftServiceAddress;
import pw.jalvaro.common.thrift.client.TransportBuilder;
import pw.jalvaro.core.zk.ZookeeperServer;

public class TTransportManager {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TTransportManager.class);

	private volatile GenericObjectPool<TTransportWrapper> transportPool = null;
	private final Object lock = new Object();

	private AbstractTTransportFactory factory = null;

	private GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
	private TTransportManagerConfig config;
	private TransportBuilder transportBuilder;
	private ServiceNodeService serviceNodeService;
	private ZookeeperServer zookeeperServer;

	/**
	 * Address to number of open wrappers: raised in the wrapper constructor, lowered and removed
	 * at zero in realClose or validateObject, and pruned or seeded by the self-balancing refresh.
	 */
	final ConcurrentHashMap<ThriftServiceAddress, AtomicInteger> linkCountMap = new ConcurrentHashMap<ThriftServiceAddress, AtomicInteger>(
			4);

	public void setConfig(TTransportManagerConfig config) {
		this.config = config;
	}

	public void setTransportBuilder(TransportBuilder transportBuilder) {
		this.transportBuilder = transportBuilder;
	}

	public void setServiceNodeService(ServiceNodeService serviceNodeService) {
		this.serviceNodeService = serviceNodeService;
	}

	public void setZookeeperServer(ZookeeperServer zookeeperServer) {
		this.zookeeperServer = zookeeperServer;
	}

	public void initPool() throws Exception {
		// Borrowed wrappers are not tested, while returned and idle ones are: with the
		// self-balancing factory a return test only enforces the per-server cap and marks the
		// wrapper idle, and eviction runs send the heartbeat.
		poolConfig.testOnBorrow = false;
		poolConfig.testOnReturn = true;
		poolConfig.testWhileIdle = true; //always true.
		poolConfig.maxActive = config.getMaxActive();
		poolConfig.maxIdle = config.getMaxIdle();
		poolConfig.minIdle = config.getMinIdle();
		poolConfig.maxWait = config.getMaxWait();
		poolConfig.timeBetweenEvictionRunsMillis = config
				.getTimeBetweenEvictionRunsMillis();
		poolConfig.numTestsPerEvictionRun = config.getNumTestsPerEvictionRun();
		poolConfig.minEvictableIdleTimeMillis = config
				.getMinEvictableIdleTimeMillis();

		// A missing load-balance address selects self-balancing, whose init also reads the
		// ZooKeeper list before the pool exists.
		if (config.getLoadBalanceAddress() == null) {
			SelfBalanceTTransportFactory selfBalanceTTransportFactory = new SelfBalanceTTransportFactory();
			selfBalanceTTransportFactory.setConfig(config);
			selfBalanceTTransportFactory
					.setServiceNodeService(serviceNodeService);
			selfBalanceTTransportFactory.setTransportBuilder(transportBuilder);
			selfBalanceTTransportFactory.setTransportManager(this);
			selfBalanceTTransportFactory.setZkClient(zookeeperServer
					.getClient());

			selfBalanceTTransportFactory.init();

			factory = selfBalanceTTransportFactory;
		} else {
			ExtBalanceTTransportFactory extBalanceTTransportFactory = new ExtBalanceTTransportFactory();
			extBalanceTTransportFactory.setConfig(config);
			extBalanceTTransportFactory.setTransportBuilder(transportBuilder);
			extBalanceTTransportFactory.setTransportManager(this);

			factory = extBalanceTTransportFactory;
		}
	}

	public TTransport getTransport() throws TTransportException {
		try {
			// The same test as buildTTransport, so non-pooled calls get the builder's own
			// transport and bypass the pool.
			if (transportBuilder.isUseSSL() || !config.isUsePool()) {
				return factory.makeNoPooledTTransport();
			} else {
				TTransportWrapper wrapper = getTransportPool().borrowObject();
				if (null == wrapper){
					throw new IllegalStateException("Does not borrow transport from pool.");
				}
				// Marks the wrapper busy so the next validation, on return, skips the heartbeat.
				wrapper.setIdle(false);
				return wrapper;
			}
		} catch (TTransportException e) {
			// Transport and runtime exceptions pass through unchanged; only other checked
			// exceptions from the pool are wrapped.
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("can not borrow transport from pool.", e);
		}
	}

	void returnObject(TTransportWrapper client) {
		try {
			getTransportPool().returnObject(client);
		} catch (Exception e) {
			LOGGER.warn("return TTransport failed.", e);
		}
	}

	public void clear() {
		// Does nothing before the first borrow or return, because the pool is built lazily.
		if (transportPool != null){
			transportPool.clear();
		}
	}
	
	public void close() {
		if (transportPool != null) {
			try {
				transportPool.close();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("can not close pool.", e);
			}
		}
	}

	private GenericObjectPool<TTransportWrapper> getTransportPool() {
		// Double-checked creation on a volatile field, so concurrent first callers share a single
		// pool.
		if (transportPool == null) {
			synchronized (lock) {
				if (transportPool == null) {
					transportPool = new GenericObjectPool<>(factory, poolConfig);
				}
			}
		}
		return transportPool;
	}

}
