/*
 * Mutable settings bean with no validation and no logic; every field starts at its default and
 * changes only through its setter. The pool fields keep the commons-pool defaults until they are
 * set, so an unset config behaves like a plain GenericObjectPool. Those pool fields matter only
 * while usePool is true.
 */
package pw.jalvaro.common.thrift.client.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

import pw.jalvaro.common.thrift.client.ThriftServiceAddress;

/**
 * Settings for one TTransportManager. The pool sizes and times go straight into the commons-pool
 * config and default to that pool's own defaults (times in milliseconds). With a
 * loadBalanceAddress every connection goes to that one address; without it, the alive nodes are
 * read from the children of zkRoot, falling back to the clusterType's nodes and then to
 * backupAddress. Addresses are "ip:port" texts in Spring XML, converted through the String
 * constructor of ThriftServiceAddress. With usePool false every transport is built unpooled.
 */
public class TTransportManagerConfig {

	/**
	 * Upper bound on transports lent out at once; commons-pool treats a negative value as no
	 * limit.
	 */
	private int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;
	private int maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;
	private int minIdle = GenericObjectPool.DEFAULT_MIN_IDLE;
	/**
	 * The default is negative, which commons-pool treats as waiting without limit when a borrow
	 * blocks on an exhausted pool.
	 */
	private long maxWait = GenericObjectPool.DEFAULT_MAX_WAIT;
	/**
	 * The default is not positive, so no evictor runs: idle connections are neither tested nor
	 * removed, and minIdle is not topped up until this is set above 0.
	 */
	private long timeBetweenEvictionRunsMillis = GenericObjectPool.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
	/**
	 * Counted per eviction run; a negative value tests a share of the idle objects, so -3 with 10
	 * idle tests ceil(10/3) = 4.
	 */
	private int numTestsPerEvictionRun = GenericObjectPool.DEFAULT_NUM_TESTS_PER_EVICTION_RUN;
	/**
	 * Takes effect only when eviction runs are enabled through timeBetweenEvictionRunsMillis.
	 */
	private long minEvictableIdleTimeMillis = GenericObjectPool.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS;

	private ThriftServiceAddress loadBalanceAddress;
	private ThriftServiceAddress backupAddress;
	private String heartBeatServiceName;
	private String zkRoot;
	private String clusterType;
	private String addressType;
	/**
	 * True by default, so pooling must be turned off explicitly.
	 */
	private boolean usePool = true;

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public ThriftServiceAddress getLoadBalanceAddress() {
		return loadBalanceAddress;
	}

	public void setLoadBalanceAddress(ThriftServiceAddress loadBalanceAddress) {
		this.loadBalanceAddress = loadBalanceAddress;
	}

	public ThriftServiceAddress getBackupAddress() {
		return backupAddress;
	}

	public void setBackupAddress(ThriftServiceAddress backupAddress) {
		this.backupAddress = backupAddress;
	}

	public String getHeartBeatServiceName() {
		return heartBeatServiceName;
	}

	public void setHeartBeatServiceName(String heartBeatServiceName) {
		this.heartBeatServiceName = heartBeatServiceName;
	}

	public String getZkRoot() {
		return zkRoot;
	}

	public void setZkRoot(String zkRoot) {
		this.zkRoot = zkRoot;
	}

	public String getClusterType() {
		return clusterType;
	}

	public void setClusterType(String clusterType) {
		this.clusterType = clusterType;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public boolean isUsePool() {
		return usePool;
	}

	public void setUsePool(boolean usePool) {
		this.usePool = usePool;
	}

}
