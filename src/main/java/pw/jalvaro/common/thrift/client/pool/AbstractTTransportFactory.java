/*
 * Factory base for the pool of Thrift transports: it builds, reopens, validates and destroys
 * pooled wrappers, while subclasses decide which server address each new transport goes to. The
 * builder, config and manager are injected through the setters and must all be set before any make
 * or build call. It also picks between a plain transport from the builder and a pooled wrapper
 * that registers itself in the manager's link counts.
 */
package pw.jalvaro.common.thrift.client.pool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.thrift.client.ThriftServiceAddress;
import pw.jalvaro.common.thrift.client.TransportBuilder;

public abstract class AbstractTTransportFactory implements
		PoolableObjectFactory<TTransportWrapper> {
	protected TransportBuilder transportBuilder;
	protected TTransportManagerConfig config;
	protected TTransportManager transportManager;
	
	private static Logger logger = LoggerFactory.getLogger(AbstractTTransportFactory.class);
	
	public void setConfig(TTransportManagerConfig config) {
		this.config = config;
	}



	public void setTransportBuilder(TransportBuilder transportBuilder) {
		this.transportBuilder = transportBuilder;
	}

	public void setTransportManager(TTransportManager transportManager) {
		this.transportManager = transportManager;
	}



	public abstract TTransport makeNoPooledTTransport() throws TTransportException;

	@Override
	public void destroyObject(TTransportWrapper transport) {
		// Uses realClose rather than close, because the wrapper's close hands it back to the pool
		// instead of closing the socket.
		transport.realClose();
	}

	@Override
	public boolean validateObject(TTransportWrapper transport) {
		return transport.validate();
	}

	@Override
	public void activateObject(TTransportWrapper transport)
			throws TTransportException {
		// A pooled wrapper whose socket was closed is reopened before it is handed out again.
		if (!transport.isOpen()) {
			transport.open();
		}
	}

	@Override
	public void passivateObject(TTransportWrapper transport) {
		//do nothing
		if (logger.isDebugEnabled()) {
			logger.debug("Do nothing when passivateObject. " + transport);
		}
	}

	protected TTransportWrapper buildPooledTTransport(ThriftServiceAddress address)
			throws TTransportException {
		return new TTransportWrapper(address,
				transportBuilder.getTransportTimeout(), transportManager, config.getHeartBeatServiceName());
	}

	protected TTransport buildNoPooledTTransport(ThriftServiceAddress address)
			throws TTransportException {
		return transportBuilder.buildTTransport(address.getIp(), address.getPort());
	}
	
	/**
	 * With SSL or with pooling off, the builder's own transport is returned; otherwise it returns
	 * a framed wrapper that counts itself in linkCountMap. T is an unchecked cast, so the caller's
	 * expected type must match the branch taken.
	 */
	protected <T extends TTransport> T buildTTransport(ThriftServiceAddress address) throws TTransportException {
		if (transportBuilder.isUseSSL() || !config.isUsePool()) {
			return (T) buildNoPooledTTransport(address);
		} else {
			return (T) buildPooledTTransport(address);
		}
	}
}
