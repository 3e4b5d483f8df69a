/*
 * Wraps the local host-name lookup, so the checked UnknownHostException becomes an unchecked
 * BussinessException that keeps it as the cause.
 */
package pw.jalvaro.core.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import pw.jalvaro.core.exception.BussinessException;

/**
 * 运行环境信息
 */
public final class EnvironmentUtils {
    private EnvironmentUtils() {
    }

    /**
     * 获取本机主机名
     * @return 主机名
     * @throws BussinessException 无法解析本机地址时
     */
    public static String getHostName() {
        try {
            // The name is looked up on every call; nothing is cached.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new BussinessException("can not get host name", e);
        }
    }
}
