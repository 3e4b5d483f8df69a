/*
 * Base for Thrift service clients over one transport. The constructor layers a binary protocol
 * under a multiplexed protocol tagged with the service name, and subclasses reach it through
 * getProtocol. close shuts the transport and records this in a flag read by isClosed. The address
 * and timeout getters inspect the transport's concrete type to report its peer.
 */
package pw.jalvaro.common.thrift.client;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.hw.TFramedTransport;
import org.apache.thrift.transport.hw.TSocket;

import pw.jalvaro.common.thrift.client.pool.TTransportWrapper;

public abstract class AbstractThriftClient {
    /**
     * multiProtocol
     */
    private TProtocol protocol;

    private TTransport transport;

    private boolean closed = false;

    public AbstractThriftClient(TTransport transport, String serviceName) {
        // Nothing here opens the transport.
        this.protocol = new TMultiplexedProtocol(new TBinaryProtocol(transport),
            serviceName);
        this.transport = transport;
    }

    protected TProtocol getProtocol() {
        return protocol;
    }

    /**
     * 关闭transport，释放对应资源
     */
    public void close() {
        transport.close();
        // The flag is set only after close returns, and nothing in this class clears it again.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 获取对端服务IP地址
     */
    public String getServerIp() {
        // The pool wrapper is checked before the two socket types; any other transport yields an
        // empty string, and getServerPort and getTimeout likewise return 0.
        if (transport instanceof TTransportWrapper) {
            return ((TTransportWrapper) transport).getAddress().getIp();
        } else if (transport instanceof TSocket) {
            return ((TSocket) transport).getServerIp();
        } else if (transport instanceof TFramedTransport) {
            return ((TFramedTransport) transport).getServerIp();
        }
        return "";
    }

    /**
     * 获取对端服务端口
     */
    public int getServerPort() {
        if (transport instanceof TTransportWrapper) {
            return ((TTransportWrapper) transport).getAddress().getPort();
        } else if (transport instanceof TSocket) {
            return ((TSocket) transport).getServerPort();
        } else if (transport instanceof TFramedTransport) {
            return ((TFramedTransport) transport).getServerPort();
        }
        return 0;
    }

    /**
     * 获取超时时长
     */
    public int getTimeout() {
        if (transport instanceof TTransportWrapper) {
            return ((TTransportWrapper) transport).getTimeout();
        } else if (transport instanceof TSocket) {
            return ((TSocket) transport).getTimeout();
        } else if (transport instanceof TFramedTransport) {
            return ((TFramedTransport) transport).getTimeout();
        }
        return 0;
    }
}
