/*
 * Formats byte counts as short readable strings. byteToMBString and format(long) divide with
 * BigDecimal, rounding half-up to two places, then print the float; spaceAutoConvert recursively
 * rescales a value between units until it lies in [1, 1024).
 */
package pw.jalvaro.core.utils;

import java.math.BigDecimal;

public final class FileSizeUtil {
    private static final BigDecimal KBYTE = new BigDecimal(1024);

    private static final BigDecimal MBYTE = new BigDecimal(1024 * 1024);

    /**
     * 对简单字节数进行格式化
     * @param size 简单字节
     * @return 返回文件格式
     */
    public static String byteToMBString(long size) {
        if (size <= 0) {
            return "";
        }
        BigDecimal filesize = new BigDecimal(size);
        // Example: 1572864 / 1048576 = 1.50, printed as a float as "1.5 MB".
        float returnValue = filesize.divide(MBYTE, 2, BigDecimal.ROUND_HALF_UP).floatValue();
        return (returnValue + " MB");
    }

    /**
     * 自动转换文件大小
     * @param size 文件大小
     * @param u 文件大小单位,currentValue.
     * @return 返回转换后的空间大小
     */
    public static String spaceAutoConvert(float size, int u) {

        if (size < 0) {
            return "-";
        }
        String[] sizeUnit = {"B", "KB", "MB", "GB", "TB"};
        if (u < 0 || u >= sizeUnit.length) {
            return "0B";
        }
        // Values below 1 move one unit down: 0.5 with u=2 becomes 512 with u=1, giving "512.00KB";
        // zero keeps shrinking until u=-1 and yields "0B".
        if (size < 1) {
            return spaceAutoConvert(size * 1024, --u);
        }
        if (size < 1024) {
            if ("B".equals(sizeUnit[u])) {
                return size + "B";
            } else {
                return format(size) + sizeUnit[u];
            }
        }
        // Past TB the index leaves the array, so 2048 with u=4 returns "0B".
        return spaceAutoConvert(size / 1024, ++u);
    }

    private static String format(float size) {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", size);
    }

    /**
     * 对文件大小进行格式化
     * @param size 需要格式化的文件大小
     * @return 格式化后文件大小
     */
    public static String format(long size) {
        // Exactly 1024 still prints as "1024B"; 1536 takes the KB branch and gives "1.5 KB".
        if (size <= 1024) {
            return String.valueOf(size) + 'B';
        }

        BigDecimal filesize = new BigDecimal(size);
        if (size <= 1024 * 1024) {
            float returnValue = filesize.divide(KBYTE, 2, BigDecimal.ROUND_HALF_UP).floatValue();
            return (returnValue + " KB");
        } else {
            float returnValue = filesize.divide(MBYTE, 2, BigDecimal.ROUND_HALF_UP).floatValue();
            return (returnValue + " MB");
        }
    }

    private FileSizeUtil() {

    }
}
