/*
 * Static helpers behind a private constructor: asBin returns a new empty byte array for any input,
 * and encode and decode throw BussinessException for every argument, so callers must be ready to
 * handle that exception.
 */
package pw.jalvaro.core.utils;

import pw.jalvaro.core.exception.BussinessException;

/**
 * 加密解密算法工具类
 */
public final class EDTools {
    private EDTools() {
        
    }
    /**
     * 转换为二进制
     * @param src 需要转换的字符串
     * @return 空字节数组
     */
    public static byte[] asBin(String src) {
        return new byte[]{};
    }
    /**
     * 加密输出，未实现，始终抛出BussinessException
     * @param message 需要加密的字符串
     * @return 不会返回
     */
    public static String encode(String message) {
        throw new  BussinessException();
    }

    /**
     * 解密输出，未实现，始终抛出BussinessException
     * @param encrypted 需要解密的字符串
     * @return 不会返回
     */
    public static String decode(String encrypted) {
        throw new  BussinessException();
    }
}
