/*
 * Hashes bytes with a named MessageDigest algorithm and returns the digest as hex text;
 * digestPassword applies SHA-256 to the string's UTF-8 bytes and turns the checked exceptions into
 * a null result.
 */
package pw.jalvaro.core.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.shiro.codec.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DigestUtil {
    private DigestUtil() {

    }

    private static Logger logger = LoggerFactory.getLogger(DigestUtil.class);

    /**
     * 对给予的字节数组进行摘要加密
     * 
     * @param input 被加密的字节
     * @param algorithm 使用的算法
     * @return 高强度摘要字符串
     * @throws NoSuchAlgorithmException
     */
    public static String digest(byte[] input, String algorithm) throws NoSuchAlgorithmException {
        // 结果字符串
        String digestStr = null;

        // 加密
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // A new MessageDigest per call means no state is shared between callers; an unknown
        // algorithm name has already failed in getInstance.
        byte[] result = digest.digest(input);
        digestStr = Hex.encodeToString(result);

        return digestStr;
    }

    /**
     * 对用户密码进行加密
     * 
     * @param input 待加密数据
     * @return 加密后数据
     */
    public static String digestPassword(String input) {
        try {
            String algorithm = "SHA-256";
            // SHA-256 gives 32 bytes, so the hex string has 64 characters; a null input throws
            // NullPointerException.
            return digest(input.getBytes("utf8"), algorithm);
        } catch (UnsupportedEncodingException e) {
            logger.warn("不支持的编码", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            logger.warn("不支持的算法", e);
            return null;
        }

    }
}
