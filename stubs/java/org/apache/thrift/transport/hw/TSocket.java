/*
 * Stand-in for TSocket of an outside vendor fork of libthrift's transports: libthrift's socket
 * transport that also tells the server address and timeout it was made for.
 */
package org.apache.thrift.transport.hw;

import java.net.Socket;

import org.apache.thrift.transport.TTransportException;

/**
 * Socket transport that remembers the server ip, port and timeout.
 */
public class TSocket extends org.apache.thrift.transport.TSocket {
    private final String serverIp;

    private final int serverPort;

    private final int timeout;

    /**
     * Not connected until open(). The timeout, in milliseconds, is used for connecting and reading.
     */
    public TSocket(String host, int port, int timeoutMs) throws TTransportException {
        super(host, port, timeoutMs);
        this.serverIp = host;
        this.serverPort = port;
        this.timeout = timeoutMs;
    }

    /**
     * Wraps a socket already connected to host:port.
     */
    TSocket(Socket socket, String host, int port, int timeoutMs) throws TTransportException {
        super(socket);
        this.serverIp = host;
        this.serverPort = port;
        this.timeout = timeoutMs;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getTimeout() {
        return timeout;
    }
}
