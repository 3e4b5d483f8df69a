/*
 * Stand-in for TSSLTransportFactory of an outside vendor fork of libthrift's transports: opens
 * TLS client sockets from a caller-made SSLSocketFactory and returns them as the fork's TSocket.
 */
package org.apache.thrift.transport.hw;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.thrift.transport.TTransportException;

/**
 * Factory for TLS client transports.
 */
public final class TSSLTransportFactory {
    private TSSLTransportFactory() {
    }

    /**
     * Connects to host:port through the factory and completes the TLS handshake, all within the
     * timeout (milliseconds), which then also bounds each read. The returned socket is open.
     */
    public static TSocket getClientSocket(String host, int port, int timeout,
        TSSLTransportParameters params, SSLSocketFactory factory) throws TTransportException {
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) factory.createSocket();
            if (params.enabledProtocols != null) {
                socket.setEnabledProtocols(params.enabledProtocols);
            }
            if (params.cipherSuites != null) {
                socket.setEnabledCipherSuites(params.cipherSuites);
            }
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.startHandshake();
            return new TSocket(socket, host, port, timeout);
        } catch (IOException | IllegalArgumentException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // the connect or handshake error is the one reported
                }
            }
            throw new TTransportException(TTransportException.NOT_OPEN,
                "Could not connect to " + host + ":" + port + " over TLS", e);
        }
    }

    /**
     * Protocols and cipher suites to enable on the client socket; null leaves the factory's
     * defaults.
     */
    public static class TSSLTransportParameters {
        private final String[] cipherSuites;

        private String[] enabledProtocols;

        /**
         * The protocol names the SSLContext the caller built its socket factory with; that
         * factory, handed to getClientSocket, already carries it, so it is not kept here.
         */
        public TSSLTransportParameters(String protocol, String[] cipherSuites) {
            this.cipherSuites = cipherSuites == null ? null : cipherSuites.clone();
        }

        public void setEnabledProtocols(String[] enabledProtocols) {
            this.enabledProtocols = enabledProtocols == null ? null : enabledProtocols.clone();
        }
    }
}
