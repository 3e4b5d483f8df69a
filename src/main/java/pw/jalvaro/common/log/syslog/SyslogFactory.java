package pw.jalvaro.common.log.syslog;

import java.net.UnknownHostException;

import pw.jalvaro.common.log.syslog.exception.SyslogException;
import pw.jalvaro.common.log.syslog.writer.SyslogWriter;
import pw.jalvaro.common.log.syslog.writer.TCPSyslogWriter;
import pw.jalvaro.common.log.syslog.writer.UDPSyslogWriter;

/**
 * 客户端日志对象生成工厂类。 此类用来获取Syslog对象。
 * 
 */
public final class SyslogFactory {
    /**
     * 构造函数
     */
    private SyslogFactory() {
        // The constructor is private because the class offers only static methods.
        super();
    }

    /**
     * 获取syslog对象
     * 
     * @param type 网络协议类型。{UDP, TCP}中任一类型。
     * @param host Syslog服务器端IP地址或主机名。
     * @param port Syslog服务器端端口号。
     * @param charset 日志内容编码连接字段。
     * @param split 日志包内容字段间的分隔符。
     * @param sendLocalTimestamp 日志消息中是否发送时间标识
     * @param sendLocalName 日志消息中是否发送主机名
     * @return Syslog对象
     */
    public static Syslog getSyslog(SyslogProtocolType type, String host, int port, String charset, String split,
            boolean sendLocalTimestamp, boolean sendLocalName) {
        try {
            SyslogWriter writer = null;
            // Any type other than UDP, null included, produces a TCP writer.
            if (type == SyslogProtocolType.UDP) {
                writer = getUDPSyslogWriter(host, port, charset);
            }
            else {
                writer = getTCPSyslogWriter(host, port, charset);
            }
            return new Syslog(writer, split, sendLocalTimestamp, sendLocalName);
        } catch (UnknownHostException e) {
            // getSyslog declares no checked exception, so a host that cannot be resolved surfaces
            // as the unchecked SyslogException.
            throw new SyslogException(e);
        }
    }

    /**
     * 基于TCP协议的日志输出对象。
     * 
     * @param host Syslog服务器端IP地址或主机名。
     * @param port Syslog服务器端端口号。
     * @param charset 日志内容编码连接字段。
     * @return TCP日志输出对象
     * @throws UnknownHostException 当主机地址未知时抛出
     */
    private static TCPSyslogWriter getTCPSyslogWriter(String host, int port, String charset)
            throws UnknownHostException {
        // The host is resolved while the config is built. A bad name fails at getSyslog time, not
        // on the first write.
        return new TCPSyslogWriter(new TCPNetConfig(host, port, charset));
    }

    /**
     * 基于UDP协议的日志输出对象。
     * 
     * @param host Syslog服务器端IP地址或主机名。
     * @param port Syslog服务器端端口号。
     * @param charset 日志内容编码连接字段。
     * @return UDP日志输出对象
     * @throws UnknownHostException 当主机地址未知时抛出
     */
    private static UDPSyslogWriter getUDPSyslogWriter(String host, int port, String charset)
            throws UnknownHostException {
        return new UDPSyslogWriter(new UDPNetConfig(host, port, charset));
    }
}
