package pw.jalvaro.common.log.syslog;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络基本配置定义。
 * 
 */
public class BaseNetConfig implements Serializable {

    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -4870067655218525792L;

    /**
     * 主机地址
     */
    private InetAddress hostAddress = null;

    /**
     * 主机端口
     */
    private int port;

    /**
     * The charset name is stored as given and not checked here.
     */
    private String charset;

    /**
     * 重试次数
     */
    private int writeRetries = 2;

    /**
     * 基本网络构造函数
     * 
     * @param hostAddress 主机对象
     * @param port 端口号
     */
    public BaseNetConfig(final InetAddress hostAddress, final int port, final String charset) {
        // Neither constructor sets writeRetries, so it stays at its default of 2. The port is not
        // range-checked.
        this.hostAddress = hostAddress;
        this.port = port;
        this.charset = charset;
    }

    /**
     * 基本网络构造函数
     * 
     * @param hostName 主机名
     * @param port 端口号
     * @throws UnknownHostException 当主机地址未知时抛出
     */
    public BaseNetConfig(final String hostName, final int port, final String charset)
            throws UnknownHostException {
        // The host is resolved once, here, and the address stays fixed afterwards. An unknown name
        // throws UnknownHostException. By JDK rule, a null name resolves to the loopback address.
        this(InetAddress.getByName(hostName), port, charset);
    }

    /**
     * 获取主机地址
     * 
     * @return 主机地址
     */
    public InetAddress getHostAddress() {
        return hostAddress;
    }

    /**
     * 设置主机地址
     * 
     * @param hostAddress 主机地址
     */
    public void setHostAddress(InetAddress hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * 获取主机端口号
     * 
     * @return 端口号
     */
    public int getPort() {
        return port;
    }

    /**
     * 设置主机端口号
     * 
     * @param port 端口号
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 获取数据写入失败后重试最大次数
     * 
     * @return 重试最大次数
     */
    public int getWriteRetries() {
        return writeRetries;
    }

    /**
     * 设置数据写入失败后重试最大次数
     * 
     * @param writeRetries 重试最大次数
     */
    public void setWriteRetries(int writeRetries) {
        this.writeRetries = writeRetries;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

}
