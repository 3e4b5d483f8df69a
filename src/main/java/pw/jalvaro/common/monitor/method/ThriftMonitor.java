/*
 * Checks a node's Thrift endpoint by calling echo on a ChechServiceClient and records the result
 * on the node. monitor chooses the manager or the inner address and port, then calls tryCheck up
 * to three times, stopping at the first success. It stores a one-entry JSON map from port to
 * result, the check time and an online or offline status.
 */
package pw.jalvaro.common.monitor.method;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.common.monitor.thrift.client.ChechServiceClient;
import pw.jalvaro.core.utils.JsonUtils;
import pw.jalvaro.core.utils.MethodLogAble;

public class ThriftMonitor implements MonitorIface {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ThriftMonitor.class);

	@MethodLogAble
	@Override
	public ServiceNode monitor(ServiceNode node, String monitorType, int timeout) {
		boolean isCheck = false;
		Map<String, Boolean> maps = new HashMap<String, Boolean>(2);
		// 作为服务端的ip和port
		String serverIp = node.getManagerIp();
		int port = 0;
		try {
			// The manager port is always parsed first, so a manager port that is not a number
			// throws even when the inner endpoint is chosen.
			port = Integer.parseInt(node.getManagerPort());
			// innerThrift in any letter case selects the inner address and port; a null
			// monitorType throws NullPointerException here.
			if (monitorType.equalsIgnoreCase("innerThrift")) {
				serverIp = node.getInnerAddr();
				port = Integer.parseInt(node.getInnerPort());
			}
		} catch (NumberFormatException e) {
			LOGGER.error("NumberFormatException", e);
			// Rethrown, so the node is left unchanged when a port is not a number.
			throw e;
		}

		for (int tryCount = 0; tryCount < 3; tryCount++) {
			isCheck = tryCheck(serverIp, timeout, port);
			if (isCheck) {
				break;
			}
		}
		// Keyed by the port as text, for example "9090", not by address.
		maps.put(String.valueOf(port), isCheck);
		// 组装反馈值
		node.setRunStatusDesc(JsonUtils.toJson(maps));
		node.setRunStatusUpdateTime(new Date().getTime());

		if (isCheck) {
			node.setRunStatus(ServiceNode.STATUS_ONLINE);
		} else {
			node.setRunStatus(ServiceNode.STATUS_OFFLINE);
		}
		return node;
	}

	/**
	 * Returns true when the client is built and echo returns without a Thrift exception; the value
	 * echo returns is ignored.
	 */
	private boolean tryCheck(String serverIp, int timeout, int port) {
		boolean isCheck = false;
		ChechServiceClient client = null;
		String checkInfostr = "tryCheck  ip:" + serverIp + ",port:" + port;
		try {
			// 连接方法
			client = new ChechServiceClient(serverIp, port, timeout);
			client.echo();
			isCheck = true;
		} catch (TTransportException e) {
			LOGGER.error(checkInfostr, e);
		} catch (TException e) {
			LOGGER.error(checkInfostr, e);
		} finally {
			if (null != client) {
				try {
					// A failure to close only logs a warning and never changes the result.
					client.close();
				} catch (Exception e) {
					LOGGER.warn("close client failed.", e);
				}
			}
		}
		return isCheck;
	}

}
