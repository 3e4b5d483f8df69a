/*
 * Checks how long a request took against a per-endpoint limit read from timeConsume.xml on the
 * classpath, and logs a warning when the limit is passed. compareTimeConsuming runs the request
 * path through MatcherUtils, then getPicketLine loads the file once into a shared volatile map
 * keyed by path, "#" and upper-cased method, and looks the request up there. Requests with no
 * entry or no limit are skipped, and runtime errors are logged rather than passed to the caller.
 */
package pw.jalvaro.core.utils;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import pw.jalvaro.core.utils.consume.Consume;

/**
 * 超时工具
 */
public final class TimeConsumeUtils {
    private TimeConsumeUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeConsumeUtils.class);

    private static final String FILE_NAME = "timeConsume.xml";

    private static final String BOUND_SYMBOL = "#";

    /**
     * Stays null while the file is absent, so every lookup then repeats the resource check, logs
     * an error and finds no limit.
     */
    private static volatile Map<String, Consume> map = null;

    /**
     * 读取资源文件
     */
    private static void initTimeConsume() throws IOException {
        URL isExistURL = TimeConsumeUtils.class.getResource("/" + FILE_NAME);
        if (null == isExistURL) {
            LOGGER.error("timeConsume not exist.");
            return;
        }

        // Double-checked: volatile lets the unlocked first test see only a fully built map, and
        // the lock keeps concurrent first callers from parsing twice.
        if (null == map) {
            synchronized (TimeConsumeUtils.class) {
                if (null == map) {
                    parseXml();
                }
            }
        }
    }

    private static void parseXml() throws IOException {
        // Assigned in finally, once filled, so a read failure or an empty list leaves an empty,
        // non-null map, and the file is not read again.
        Map<String, Consume> consumes = new HashMap<String, Consume>(20);
        InputStream in = null;
        try {
            URL url = TimeConsumeUtils.class.getResource("/" + FILE_NAME);
            if (null == url) {
                return;
            }
            // Opens the resource wherever it is, a jar included; IOException goes up to
            // getPicketLine, which logs it.
            in = url.openStream();
            XStream stream = new XStream();
            stream.alias("consumeList", List.class);
            stream.alias("consume", Consume.class);
            // Adds Consume to the types XStream may create from the file.
            stream.allowTypes(new Class[] {Consume.class});
            List<Consume> consumeList = (List<Consume>) stream.fromXML(in);

            if (null == consumeList) {
                return;
            }

            LOGGER.info("consumeList: " + consumeList.size());
            for (Consume consume : consumeList) {
                // Example: apiPath "/orders" with method "get" gives key "/orders#GET"; a later
                // entry with the same key replaces the earlier one.
                consumes.put(consume.getApiPath() + BOUND_SYMBOL + consume.getMethod().toUpperCase(Locale.getDefault()),
                    consume);
            }
        } finally {
            map = consumes;
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 获取指定资源的使用时间范围.
     * @param apiName
     * @param method
     * @return
     */
    public static Consume getPicketLine(String apiName, String method) {
        // Runs on every lookup; once the map is set it only repeats the resource check and the
        // null test.
        try {
            initTimeConsume();
        } catch (IOException e) {
            LOGGER.error("init timeConsume fail." + e.getMessage());
        }

        // The method is used as given, so it matches only if it is already upper case like the
        // stored keys.
        String key = apiName + BOUND_SYMBOL + method;
        // 配置文件不存在时没有可用的时间范围
        if (null == map) {
            return null;
        }
        return map.get(key);
    }

    /**
     * 比较花费时间，如果不在范围内打印请求的日志.
     * @param request
     * @param timeConsuming 毫秒（注意是毫秒）
     */
    public static void compareTimeConsuming(HttpServletRequest request,
                    HttpServletResponse response, long timeConsuming) {
        try {
            String requestPath = request.getRequestURI();
            String method = request.getMethod();
            // The lookup uses MatcherUtils.replace's output, so apiPath values in the file are
            // compared with that, not with the raw URI.
            requestPath = MatcherUtils.replace(requestPath);

            Consume consume = getPicketLine(requestPath, method);
            if (null == consume || null == consume.getPicketLine()) {
                return;
            }

            // Both values are milliseconds; with a limit of 500, a 620 ms request is logged but
            // one of exactly 500 ms is not.
            long picketLine = consume.getPicketLine().intValue();
            if (picketLine < timeConsuming) {
                StringBuilder sb = new StringBuilder("[ ");
                sb.append("Return: ").append(getResponseCode(request, response)).append("; ");
                sb.append("Method: ").append(method).append("; ");
                // The log shows the raw URI, not the replaced path used for the lookup.
                sb.append("RequestPath: ").append(request.getRequestURI()).append("; ");
                sb.append("Query: ").append(request.getQueryString()).append("; ");
                sb.append("TimeConsuming: ").append(timeConsuming).append(" ms; ");
                sb.append("expected in: ").append(picketLine).append(" ms; ");

                LOGGER.warn(sb.toString());
            }
        } catch (RuntimeException e) {
            LOGGER.error("compare time error." + e.getMessage());
        }
    }

    private static int getResponseCode(HttpServletRequest request,
                    HttpServletResponse response) {
        // A status stored as a request attribute under the HttpStatus class string takes priority
        // over the response's own status.
        Object status = request.getAttribute(HttpStatus.class.toString());
        if (null == status) {
            return response.getStatus();
        }
        return ((HttpStatus) status).value();
    }
}
