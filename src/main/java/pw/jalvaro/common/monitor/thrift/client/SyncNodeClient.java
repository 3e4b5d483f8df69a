/*
 * Thrift client that sends a list of nodes to a remote sync service. Construction follows the same
 * pattern as ChechServiceClient: base-class setup with a service name, a generated client on the
 * base protocol, then open. The nodes here are the Thrift-generated ServiceNode type, not the
 * monitor's domain class, so callers must convert between them.
 */
package pw.jalvaro.common.monitor.thrift.client;

import com.huawei.sharedrive.thrift.syncnode.ServiceNode;
import com.huawei.sharedrive.thrift.syncnode.SyncNodeService;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

import pw.jalvaro.common.thrift.client.BaseThriftClient;

public class SyncNodeClient extends BaseThriftClient implements SyncNodeService.Iface {

	/**
	 * Service name given to the base class by the three-argument constructor.
	 */
	private static final String SERVICE_NAME = "SyncNodeService";

	private SyncNodeService.Client client;

	public SyncNodeClient(String serverIp, int serverPort, int timeout, String serviceName) throws TTransportException {
		super(serverIp, serverPort, timeout, serviceName);
		// Created after super because it needs the base protocol; open runs last, so a failed open
		// throws TTransportException from the constructor.
		this.client = new SyncNodeService.Client(this.getProtocol());
		this.open();
	}

	public SyncNodeClient(String serverIp, int serverPort, int timeout) throws TTransportException {
		super(serverIp, serverPort, timeout, SERVICE_NAME);
		this.client = new SyncNodeService.Client(this.getProtocol());
		this.open();
	}

	@Override
	public void syncNode(List<ServiceNode> nodes) throws TException {
		// Passes the whole list in one call; errors reach the caller as TException, and nothing
		// here closes the connection.
		client.syncNode(nodes);
	}

}
