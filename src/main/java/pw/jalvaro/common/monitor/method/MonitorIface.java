/*
 * Single health-check entry point: probes a node and returns it with updated status.
 */
package pw.jalvaro.common.monitor.method;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public interface MonitorIface {
	/**
	 * 检测节点健康
	 * 
	 * @param node
	 * @param monitorType
	 * @param timeout
	 * @return ServiceNode
	 */
	public ServiceNode monitor(ServiceNode node, String monitorType, int timeout);
}
