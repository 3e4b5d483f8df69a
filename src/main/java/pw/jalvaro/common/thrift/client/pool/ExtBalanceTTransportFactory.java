/*
 * Sends every transport, pooled or not, to the one load-balance address from the config and leaves
 * spreading the load across servers to that address.
 */
package pw.jalvaro.common.thrift.client.pool;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class ExtBalanceTTransportFactory extends AbstractTTransportFactory {

	public ExtBalanceTTransportFactory() {
		super();
	}

	@Override
	public TTransportWrapper makeObject() throws TTransportException {
		return buildPooledTTransport(config.getLoadBalanceAddress());
	}

	@Override
	public TTransport makeNoPooledTTransport() throws TTransportException {
		return buildTTransport(config.getLoadBalanceAddress());
	}

}
