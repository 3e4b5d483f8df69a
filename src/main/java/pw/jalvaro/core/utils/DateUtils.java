/*
 * Offers one formatting helper that builds a new SimpleDateFormat on every call and formats a
 * single Date with it.
 */
package pw.jalvaro.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具
 */
public final class DateUtils {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private DateUtils() {
    }

    /**
     * 按格式输出日期，月份和星期用英文，例如 "EEE, dd MMM yyyy HH:mm:ss z" 得到 HTTP Date 头
     * "Tue, 05 Mar 2024 08:00:00 GMT"。
     * @param pattern SimpleDateFormat 格式
     * @param date 日期
     * @param timeZone 时区，null 时使用 GMT
     * @return 日期字符串
     */
    public static String dataToString(String pattern, Date date, TimeZone timeZone) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The English locale keeps month and day names the same whatever the server's default
        // locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(null == timeZone ? GMT : timeZone);
        return format.format(date);
    }
}
