/*
 * A framed Thrift transport over a socket to one server, opened as soon as it is built, that
 * counts itself in the manager's linkCountMap for as long as it lives. close returns it to the
 * pool, and only realClose, called when the factory destroys it, shuts the socket and lowers the
 * count. validate sends a heartbeat echo over the same connection, and the idle flag lets
 * validateObject skip that echo for a wrapper that has just come back from use.
 */
package pw.jalvaro.common.thrift.client.pool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.thrift.client.HeartBeatClient;
import pw.jalvaro.common.thrift.client.ThriftServiceAddress;

public class TTransportWrapper extends TFramedTransport {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TTransportWrapper.class);
	private TTransportManager manager;
	private HeartBeatClient echoClient;
	private final ThriftServiceAddress address;
	private int timeout;
	private boolean needDecrementCount = true;
	private final AtomicBoolean idle = new AtomicBoolean(true);

	protected TTransportWrapper(ThriftServiceAddress address, int timeout,
			TTransportManager manager, String heartBeatServiceName)
			throws TTransportException {
		super(new TSocket(address.getIp(), address.getPort(), timeout));

		try {
			// A failed open closes the socket and rethrows before the count is raised, so failed
			// attempts never count as links.
			super.open();
		} catch (TTransportException e) {
			super.close();
			throw e;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("build transport " + address);
		}
		this.manager = manager;
		this.echoClient = new HeartBeatClient(this, heartBeatServiceName);
		this.address = address;
		this.timeout = timeout;

		// The first link to an address creates its counter at 1; later links increment the
		// existing one. Done inside the map's lock, like the removal in realClose, so a counter
		// is never raised after realClose removed it.
		manager.linkCountMap.compute(address, (key, count) -> {
			if (count == null) {
				return new AtomicInteger(1);
			}
			count.incrementAndGet();
			return count;
		});
	}

	@Override
	public void open() throws TTransportException {
		if (!super.isOpen()) {
			super.open();
		}
	}

	@Override
	public void close() {
		// Hands the wrapper back to the pool; the socket stays open for the next borrower.
		manager.returnObject(this);
	}
	
	public boolean validate() {
		try {
			echoClient.echo();
			return true;
		} catch (TException e) {
			LOGGER.warn("heat beat failed to "
					+ address + ", timeout is " + timeout, e);
			return false;
		}
	}

	void realClose() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("transport " + this.address + " is closed.");
		}
		if (super.isOpen()) {
			try {
				super.close();
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("error occur when close transport "
							+ this.address, e);
				}
			}
		}

		// Cleared by validateObject when it has already lowered the count. Otherwise the count is
		// lowered and removed at zero, for example 2 links become 1 and then no entry, so the next
		// link starts again at 1.
		if (needDecrementCount) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER
						.debug("decrement transport " + this.address
								+ " ref count.");
			}
			manager.linkCountMap.computeIfPresent(this.address,
					(key, count) -> count.decrementAndGet() <= 0 ? null : count);
		}
	}


	public ThriftServiceAddress getAddress() {
		return address;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Returns the previous flag, which validateObject uses to tell a returned wrapper from one
	 * that was already idle.
	 */
	public boolean getAndSetIdle(boolean flag) {
		return idle.getAndSet(flag);
	}

	public void setIdle(boolean flag) {
		idle.set(flag);
	}

	public void setNeedDecrementCount(boolean needDecrementCount) {
		this.needDecrementCount = needDecrementCount;
	}

}
