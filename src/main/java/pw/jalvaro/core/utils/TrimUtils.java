/*
 * Trims leading and trailing characters that Character.isWhitespace accepts, returns an empty
 * string for null, and returns the input itself when nothing is trimmed.
 */
package pw.jalvaro.core.utils;

/**
 * 字符串去空格工具类
 */
public final class TrimUtils {
    private TrimUtils() {
    }

    /**
     * 去掉字符串的头尾空格，如果为NULL，返回空字符串
     * @param srcStr
     * @return
     */
    public static String trimToEmpty(String srcStr) {
        if (null == srcStr) {
            return "";
        }
        int strLen = srcStr.length();
        if (strLen == 0) {
            return "";
        }
        int st = 0;
        int len = strLen;
        char[] val = srcStr.toCharArray();

        boolean isWhitespace = Character.isWhitespace(val[st]);
        while ((st < strLen) && isWhitespace) {
            st++;
            isWhitespace = st < strLen && Character.isWhitespace(val[st]);
        }
        // Example: "  ab " gives st 2 and len 4, so substring "ab"; an all-blank string leaves st
        // equal to len and yields "".
        isWhitespace = Character.isWhitespace(val[len - 1]);
        while ((st < len) && isWhitespace) {
            len--;
            isWhitespace = Character.isWhitespace(val[len - 1]);
        }

        return ((st > 0) || (len < strLen)) ? srcStr.substring(st, len) : srcStr;
    }
}
