/*
 * Converts between Base64 text and raw bytes, using UTF-8 for the text side in both directions; a
 * null string passed to decode fails on getBytes before the codec runs.
 */
package pw.jalvaro.core.utils;

import it.sauronsoftware.base64.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Utils {

    private Base64Utils() {

    }

    /**
     * 解码base64
     * 
     * @param base64
     * @return 解码后的字节
     * @throws UnsupportedEncodingException
     */
    public static byte[] decode(String base64) throws UnsupportedEncodingException {
        return Base64.decode(base64.getBytes("UTF-8"));
    }

    /**
     * 加码base64
     * 
     * @param bytes
     * @return 加码后字符串
     * @throws UnsupportedEncodingException
     */
    public static String encode(byte[] bytes) throws UnsupportedEncodingException {
        return new String(Base64.encode(bytes), "utf-8");
    }
}
