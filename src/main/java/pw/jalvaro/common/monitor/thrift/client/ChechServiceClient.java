/*
 * Thrift client for the echo health check. Each constructor passes address, port, timeout and a
 * service name to the base class. It then builds the generated client on the base protocol and
 * opens it. A new instance is ready for echo, or construction fails with TTransportException.
 */
package pw.jalvaro.common.monitor.thrift.client;

import com.huawei.sharedrive.thrift.echo.ChechService;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

import pw.jalvaro.common.thrift.client.BaseThriftClient;

public class ChechServiceClient extends BaseThriftClient 
	implements ChechService.Iface{
	
	/**
	 * Service name given to the base class by the three-argument constructor.
	 */
	private static final String SERVICE_NAME = "ChechService";
	private ChechService.Client client;
	
	public ChechServiceClient(String serverIp, int serverPort, int timeout,
			String serviceName ) throws TTransportException{
		super(serverIp, serverPort,timeout, serviceName);
		// Built after super because the protocol comes from the base class, and before open so the
		// client exists once the connection is up.
		this.client = new ChechService.Client(this.getProtocol());
		this.open();
	}
	
	public ChechServiceClient(String serverIp, int serverPort, int timeout)
    		throws TTransportException {
	    super(serverIp, serverPort, timeout, SERVICE_NAME);
	    this.client = new ChechService.Client(this.getProtocol());
	    this.open();
	}

	@Override
	public int echo() throws TException {
		// Passes straight through; transport and remote errors reach the caller as TException.
		return client.echo();
	}
	
}
