/*
 * Holds the TCP connection settings that TCPSyslogWriter reads, on top of the host, port and
 * charset passed to the superclass. The class-level delimiter is taken once from the
 * line.separator system property, and each instance starts from it. The writer reads these flags
 * each time it opens or writes a socket. The delimiter accessors copy the array both ways, so the
 * bytes the writer sends can only change through the setter.
 */
package pw.jalvaro.common.log.syslog;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP config
 */

public class TCPNetConfig extends BaseNetConfig {

    private static final long serialVersionUID = 3457271850410108007L;

    private static final byte[] LINE_SEPARATOR = { (byte) '\n' };

    private static byte[] systemDelimiterSequence = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(TCPNetConfig.class);

    static {
        // The separator is encoded as UTF-8; if the property is missing, cannot be encoded or is
        // empty, the delimiter falls back to a single "\n".
        final String delimiterSequence = System.getProperty("line.separator");
        if (delimiterSequence != null) {
            try {
                systemDelimiterSequence = delimiterSequence.getBytes("utf8");
            } catch (final UnsupportedEncodingException warn) {
                LOGGER.warn("",warn);
            }
        }
        if (systemDelimiterSequence == null || systemDelimiterSequence.length == 0) {
            synchronized (TCPNetConfig.class) {
                if (systemDelimiterSequence == null || systemDelimiterSequence.length == 0) {
                    systemDelimiterSequence = LINE_SEPARATOR;
                }
            }
        }
    }

    /**
     * In milliseconds, as TCPSyslogWriter compares it with elapsed wall-clock time; zero or below
     * keeps one socket for as long as it stays open.
     */
    private int freshConnectionInterval = -1;
    /**
     * When false, the writer closes the socket after each successful message. The value is also
     * what setKeepAlive receives on new sockets.
     */
    private boolean persistentConnection = true;
    private boolean soLinger = true;
    /**
     * Applied as the SO_LINGER timeout only when soLinger is true.
     */
    private int soLingerSeconds = 1;
    /**
     * Gates whether setKeepAlive is called at all. The value set comes from persistentConnection,
     * not from this field.
     */
    private boolean keepAlive = true;
    private boolean reuseAddress = true;
    /**
     * When true, the socket's send buffer is resized to each message's length before it is
     * written.
     */
    private boolean setBufferSize = true;
    /**
     * Starts out sharing the class-level array; the getter still hands out a copy.
     */
    private byte[] delimiterSequence = systemDelimiterSequence;

    public TCPNetConfig(String host, int port, String charset) throws UnknownHostException {
        super(host, port, charset);
    }

    /**
     * @return the freshConnectionInterval
     */
    public int getFreshConnectionInterval() {
        return freshConnectionInterval;
    }

    /**
     * @param freshConnectionInterval the freshConnectionInterval to set
     */
    public void setFreshConnectionInterval(final int freshConnectionInterval) {
        this.freshConnectionInterval = freshConnectionInterval;
    }

    /**
     * @return the persistentConnection
     */
    public boolean isPersistentConnection() {
        return persistentConnection;
    }

    /**
     * @param persistentConnection the persistentConnection to set
     */
    public void setPersistentConnection(final boolean persistentConnection) {
        this.persistentConnection = persistentConnection;
    }

    /**
     * @return the soLinger
     */
    public boolean isSoLinger() {
        return soLinger;
    }

    /**
     * @param soLinger the soLinger to set
     */
    public void setSoLinger(final boolean soLinger) {
        this.soLinger = soLinger;
    }

    /**
     * @return the soLingerSeconds
     */
    public int getSoLingerSeconds() {
        return soLingerSeconds;
    }

    /**
     * @param soLingerSeconds the soLingerSeconds to set
     */
    public void setSoLingerSeconds(final int soLingerSeconds) {
        this.soLingerSeconds = soLingerSeconds;
    }

    /**
     * @return the keepAlive
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * @param keepAlive the keepAlive to set
     */
    public void setKeepAlive(final boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * @return the reuseAddress
     */
    public boolean isReuseAddress() {
        return reuseAddress;
    }

    /**
     * @param reuseAddress the reuseAddress to set
     */
    public void setReuseAddress(final boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    /**
     * @return the setBufferSize
     */
    public boolean isSetBufferSize() {
        return setBufferSize;
    }

    /**
     * @param setBufferSize the setBufferSize to set
     */
    public void setSetBufferSize(final boolean setBufferSize) {
        this.setBufferSize = setBufferSize;
    }

    /**
     * @return the delimiterSequence
     */
    public byte[] getDelimiterSequence() {
        // A null field reads as an empty array, which the writer treats as "send no delimiter".
        return delimiterSequence == null ? ArrayUtils.EMPTY_BYTE_ARRAY : delimiterSequence.clone();
    }

    /**
     * @param delimiterSequence the delimiterSequence to set
     */
    public void setDelimiterSequence(final byte[] delimiterSequence) {
        // Null is stored as an empty array, and any other array is cloned, so later changes by the
        // caller do not affect this config.
        this.delimiterSequence = delimiterSequence == null ? ArrayUtils.EMPTY_BYTE_ARRAY : delimiterSequence.clone();
    }

}
