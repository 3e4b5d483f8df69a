/*
 * Holds a Thrift server host and port, given separately or parsed from "ip:port" text, with
 * equality and hashing on both parts; there are no setters.
 */
package pw.jalvaro.common.thrift.client;

import org.apache.commons.lang3.StringUtils;

/**
 * Describe thrift service address.
 */
public final class ThriftServiceAddress {
    private String ip;
    private int port;

    public ThriftServiceAddress(String ip, int port) {
        if (StringUtils.isBlank(ip)) {
            throw new IllegalArgumentException("ip can not be null");
        }
        // A port of zero is rejected here and in the parsing constructor.
        if (port == 0) {
            throw new IllegalArgumentException("port can not be zero");
        }
        this.ip = ip;
        this.port = port;
    }

    public ThriftServiceAddress(String address) {
        // address style: 'ip:port'
        int n = address.lastIndexOf(':');
        // The last colon splits the text, so "::1:9090" gives host "::1" and port 9090; no colon
        // (-1), a leading colon (0) or a trailing colon fail.
        if (n <= 0 || n == (address.length() - 1)) {
            throw new IllegalArgumentException("error format " + address);
        }
        ip = address.substring(0, n);
        // Catches a host made only of whitespace, such as " :9090".
        if (StringUtils.isBlank(ip)) {
            throw new IllegalArgumentException("error format " + address);
        }
        String portStr = address.substring(n + 1);
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("error format " + address, e);
        }
        if (port == 0) {
            throw new IllegalArgumentException("error format " + address);
        }
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return ip + ':' + port;
    }

    @Override
    public int hashCode() {
        // toString joins both fields, so addresses equal by ip and port produce equal hashes.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ThriftServiceAddress) {
            ThriftServiceAddress address = (ThriftServiceAddress) obj;
            return this.ip.equals(address.ip) && this.port == address.port;
        }
        return false;
    }
}
