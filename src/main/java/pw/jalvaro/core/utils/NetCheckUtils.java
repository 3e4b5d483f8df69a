/*
 * Checks whether IPv4 hosts respond in two ways: by running the system ping command and reading
 * its output, or through Java networking with InetAddress.isReachable or a timed TCP connect. The
 * varargs forms walk a list, skip blank entries and stop at the first failure, while the
 * single-host forms do the actual probe. Host names are resolved once and kept in a static map
 * shared by all callers.
 */
package pw.jalvaro.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络检查工具类 <br>
 */
public final class NetCheckUtils {

    

    /**
     * 构造方法NetCheckUtils.
     */
    private NetCheckUtils() {
        super();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NetCheckUtils.class);

    /**
     * Resolved addresses are kept forever with no eviction, so a later DNS change is not seen;
     * failed lookups are not stored and are tried again each time.
     */
    private static final Map<String, InetAddress> CACHE = new ConcurrentHashMap<String, InetAddress>(10);

    private static final Pattern IP_PATTERN = Pattern
        .compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
            + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}" + "|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");

    private static final int MAX_RETRYTIME = 20;

    private static final int DEFAULT_RETRYTIME = 3;

    /**
     * 判断IPV4地址是否合法 <br>
     * 
     * @param ip 要判断的ipv4
     * @return true or false
     */
    public static boolean isIPv4LiteralAddress(String ip) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }

        if (ip.length() < 7 || ip.length() > 15) {
            return false;
        }
   
        Matcher mat = IP_PATTERN.matcher(ip);
        return mat.find();
    }

    /**
     * 检查IP地址是否存在 <br>
     * 
     * @param ips ip地址
     * @return true or false
     */
    public static boolean ipV4AddressCheck(String... ips) {
        return ipV4AddressCheck(DEFAULT_RETRYTIME, ips);
    }

    /**
     * 检查IP地址是否存在 <br>
     * 
     * @param retryTimes 重试次数：1到20次
     * @param ips ips
     * @return true or false
     */
    public static boolean ipV4AddressCheck(int retryTimes, String... ips) {
        // A null or empty array counts as success, and blank entries are skipped instead of
        // failing.
        if (null == ips) {
            return true;
        }
        for (String ip : ips) {
            if (!StringUtils.isBlank(ip)) {
                // ping 地址，重试retryTimes次
                if (!ipV4AddressCheck(ip, retryTimes)) {
                    LOGGER.warn("ping {} failed.", ip);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ping IP地址，重试3次
     * 
     * @param ip 待检查的ip
     * @return 是否通
     */
    public static boolean ipV4AddressCheck(String ip) {
        return ipV4AddressCheck(ip, DEFAULT_RETRYTIME);
    }

    /**
     * 检测IP地址是否存在
     * 
     * @param ip iP地址
     * @param retryTimes 重试次数
     * @return 是否存在
     */
    public static boolean ipV4AddressCheck(String ip, int retryTimes) {
        if (!isIPv4LiteralAddress(ip)) {
            LOGGER.error("{} : is not right ip.", ip);
            return false;
        }
        // retryTimes becomes the ping count, so it must be from 1 to 20.
        if (retryTimes <= 0 || retryTimes > MAX_RETRYTIME) {
            LOGGER.error("min retryTimes is : {} and max is : {}", 1, MAX_RETRYTIME);
            return false;
        }

        StringBuilder command = new StringBuilder("ping ").append(ip).append(" -c ").append(retryTimes);
        LOGGER.debug("execute command: {}", command.toString());

        InputStream is = null;
        BufferedReader bufferedReader = null;
        InputStreamReader isr = null;
        try {
            Process pro = Runtime.getRuntime().exec(command.toString());
            is = pro.getInputStream();

            isr = new InputStreamReader(is, Charset.defaultCharset());
            bufferedReader = new BufferedReader(isr);
            String s = null;
            StringBuilder sb = new StringBuilder();
            // All output is read before waitFor so the child cannot stall on a full output pipe;
            // lines are joined with spaces for the search below.
            while ((s = bufferedReader.readLine()) != null) {
                LOGGER.debug(s);
                sb.append(s).append(' ');
            }
            pro.waitFor();
            // Only the text decides the result: any reply carrying a TTL field counts, whatever
            // the exit code, and no such field gives false.
            if (sb.indexOf("TTL") > 0 || sb.indexOf("ttl") > 0) {
                return true;
            }

        } catch (IOException e) {
            String errMsg = "execute ping command failed.";
            LOGGER.error(errMsg);
            // I/O and interruption failures come out as IllegalStateException, not false, so
            // callers see an error rather than an unreachable host.
            throw new IllegalStateException(errMsg);
        } catch (InterruptedException e) {
            String errMsg = "wait fro command failed.";
            LOGGER.warn(errMsg);
            throw new IllegalStateException(errMsg);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(isr);
            IOUtils.closeQuietly(bufferedReader);
        }
        return false;
    }

    /**
     * 验证网络连接是否通达. <br>
     * 
     * @param timeout 超时时间
     * @param hosts 需要检查可达性的网络地址
     * @return true or false
     */
    public static boolean isReachable(int timeout, String... hosts) {
        // isReachable(500, "host") picks this list form while isReachable("host", 500) picks the
        // single-host form, so mind the argument order.
        if (null == hosts) {
            return true;
        }
        for (String host : hosts) {
            if (!StringUtils.isBlank(host) && !isReachable(host, timeout)) {
                LOGGER.warn("Cann't Reachable Host[" + host + ']');
                return false;
            }
        }
        return true;
    }

    /**
     * 验证网络可达性 <br>
     * 
     * @param host 网络地址
     * @param timeout 时间期限
     * @return true or false
     */
    public static boolean isReachable(String host, int timeout) {
        // Resolution goes through the cache; an unresolvable host gives null and therefore false.
        InetAddress addr = getInetAddress(host);
        return isReachable(addr, timeout);
    }

    /**
     * 验证网络可达性 <br>
     * 
     * @param addr netWork address
     * @param timeout expire time
     * @return true or false
     */
    public static boolean isReachable(InetAddress addr, int timeout) {
        if (null == addr) {
            return false;
        }
        boolean flag = false;
        try {
            // timeout is in milliseconds; any exception, including one for a negative timeout, is
            // logged and reported as false.
            if (addr.isReachable(timeout)) {
                flag = true;
            }
        } catch (Exception e) {
            LOGGER.warn("NetCheckFailed [ " + addr.getHostAddress() + ", " + timeout + " ] ", e);
        }
        return flag;
    }

    /**
     * 检测网络地址是否可用 <br>
     * 
     * @param host 网络地址
     * @param port 端口号
     * @param timeout 超时时间
     * @return true or false
     */
    public static boolean isReachable(String host, int port, int timeout) {
        Socket client = null;
        boolean isSuccess = false;
        try {
            client = new Socket();
            // Connects over TCP within timeout milliseconds, where 0 means no limit; refusal,
            // timeout or an unresolved host all end as false, and the socket is closed in finally
            // either way.
            client.connect(new InetSocketAddress(host, port), timeout);
            isSuccess = true;
        } catch (Exception e) {
            LOGGER.warn("Check Socket Failed [ " + host + ", " + port + " ] ", e);
        } finally {
            if (null != client) {
                try {
                    client.close();
                } catch (IOException e) {
                    LOGGER.warn("Close Check Socket Failed.", e);
                }
            }
        }
        return isSuccess;
    }

    private static InetAddress getInetAddress(String host) {
        InetAddress addr = CACHE.get(host);
        if (null != addr) {
            return addr;
        }
        try {
            addr = InetAddress.getByName(host);
            // Two threads that miss at the same time may both resolve and both put; the later
            // value replaces the earlier one.
            CACHE.put(host, addr);
            return addr;
        } catch (Exception e) {
            LOGGER.warn("getInetAddress Failed [ " + host + " ] ", e);
            return null;
        }
    }
}
