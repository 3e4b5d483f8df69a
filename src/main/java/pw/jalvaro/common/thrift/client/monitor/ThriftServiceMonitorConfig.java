/*
 * Mutable settings for one ThriftServiceMonitor: the cluster and address type to watch, the
 * heartbeat service name, the two pauses in milliseconds (passed to Thread.sleep), the znode root
 * it publishes under, and a name used in log lines.
 */
package pw.jalvaro.common.thrift.client.monitor;

public class ThriftServiceMonitorConfig {

	private String clusterType;
	private String addressType;
	private String heartBeatServiceName;
	private int heartBeatInterval;
	private int deadNodeRetryInterval;
	private String clusterRoot;
	private String name;
	/**
	 * Defaults to true. The manager starts no monitor for a config whose flag is false.
	 */
	private boolean needMonitor = true;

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

	public String getHeartBeatServiceName() {
		return heartBeatServiceName;
	}

	public void setHeartBeatServiceName(String heartBeatServiceName) {
		this.heartBeatServiceName = heartBeatServiceName;
	}

	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}

	public int getDeadNodeRetryInterval() {
		return deadNodeRetryInterval;
	}

	public void setDeadNodeRetryInterval(int deadNodeRetryInterval) {
		this.deadNodeRetryInterval = deadNodeRetryInterval;
	}

	public String getClusterRoot() {
		return clusterRoot;
	}

	public void setClusterRoot(String clusterRoot) {
		this.clusterRoot = clusterRoot;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNeedMonitor() {
		return needMonitor;
	}

	public void setNeedMonitor(boolean needMonitor) {
		this.needMonitor = needMonitor;
	}

	
}
