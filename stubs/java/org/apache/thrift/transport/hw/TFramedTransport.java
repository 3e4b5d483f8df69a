/*
 * Stand-in for TFramedTransport of an outside vendor fork of libthrift's transports: libthrift's
 * framed transport that also tells the address and timeout of the socket it wraps.
 */
package org.apache.thrift.transport.hw;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Framed transport over another transport. The getters pass through from a wrapped
 * {@link TSocket}; over any other transport they give "" and 0.
 */
public class TFramedTransport extends org.apache.thrift.transport.layered.TFramedTransport {
    public TFramedTransport(TTransport transport) throws TTransportException {
        super(transport);
    }

    public String getServerIp() {
        TTransport inner = getInnerTransport();
        return inner instanceof TSocket ? ((TSocket) inner).getServerIp() : "";
    }

    public int getServerPort() {
        TTransport inner = getInnerTransport();
        return inner instanceof TSocket ? ((TSocket) inner).getServerPort() : 0;
    }

    public int getTimeout() {
        TTransport inner = getInnerTransport();
        return inner instanceof TSocket ? ((TSocket) inner).getTimeout() : 0;
    }
}
