/*
 * Implements envelope encryption on the wcc Crypter. encode draws a random per-call key, encrypts
 * the content with it, and returns that key encrypted under the root key. decode reverses the two
 * steps in the opposite order. The two map entries from encode must be stored together and passed
 * back as decode's two arguments.
 */
package pw.jalvaro.core.utils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.wcc.crypt.Crypter;
import org.wcc.crypt.CrypterFactory;
import org.wcc.crypt.EncryptHelper;

/**
 * 加密解密工具类: content is encrypted with its own key, and the key is stored encrypted with the
 * root key.
 */
public final class EDToolsEnhance {

    private static final String ALGORITHM = "AES_CBC";

    /**
     * The random bytes are turned into hex text, and that text, not the raw bytes, is what the
     * crypter receives as the key.
     */
    private static final int KEY_LENGTH = 32;

    /**
     * One shared SecureRandom serves every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private EDToolsEnhance() {

    }

    /**
     * 解密
     * 
     * @param encrypted 密文
     * @param encodedKey 用根密钥加密过的密钥
     * @return 明文
     */
    public static String decode(String encrypted, String encodedKey) {
        Crypter crypter = CrypterFactory.getCrypter(ALGORITHM);
        String key = crypter.decryptByRootKey(encodedKey);
        return crypter.decrypt(encrypted, key);
    }

    /**
     * 用新生成的随机密钥加密
     * 
     * @param content 明文
     * @return "encryptedContent": 密文, "encryptedKey": 用根密钥加密过的密钥
     */
    public static Map<String, String> encode(String content) {
        byte[] keyBytes = new byte[KEY_LENGTH];
        // A new key is drawn on every call, so two encodes of the same content use different keys.
        RANDOM.nextBytes(keyBytes);
        String key = EncryptHelper.parseByte2HexStr(keyBytes);

        Crypter crypter = CrypterFactory.getCrypter(ALGORITHM);
        Map<String, String> result = new HashMap<String, String>(2);
        result.put("encryptedContent", crypter.encrypt(content, key));
        result.put("encryptedKey", crypter.encryptByRootKey(key));
        return result;
    }
}
