/*
 * Stand-in for the outside library org.wcc.crypt (CrypterFactory). A small replacement written
 * from the callers: gives the "AES_CBC" crypter, real AES/CBC through javax.crypto.
 */
package org.wcc.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CrypterFactory {

    /**
     * System property holding the root key text; the environment variable
     * {@link #ROOT_KEY_ENV} is read when the property is not set.
     */
    public static final String ROOT_KEY_PROPERTY = "wcc.crypt.rootkey";

    public static final String ROOT_KEY_ENV = "WCC_CRYPT_ROOTKEY";

    private static final Crypter AES_CBC = new AesCbcCrypter();

    private CrypterFactory() {
    }

    /**
     * Returns the crypter for the algorithm name; only "AES_CBC" is known.
     */
    public static Crypter getCrypter(String algorithm) {
        if ("AES_CBC".equals(algorithm)) {
            return AES_CBC;
        }
        throw new IllegalArgumentException("unknown crypter algorithm: " + algorithm);
    }

    /**
     * AES/CBC/PKCS5Padding. The AES-256 key is the SHA-256 digest of the key text. Each encryption
     * draws a random 16 byte IV, and the result is the hex of IV followed by the cipher text.
     */
    private static final class AesCbcCrypter implements Crypter {

        private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

        private static final int IV_LENGTH = 16;

        private final SecureRandom random = new SecureRandom();

        @Override
        public String encrypt(String content, String key) {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
                byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
                System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
                return EncryptHelper.parseByte2HexStr(result);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("AES_CBC encryption failed", e);
            }
        }

        @Override
        public String decrypt(String content, String key) {
            byte[] data = EncryptHelper.parseHexStr2Byte(content);
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("encrypted text is too short");
            }
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("AES_CBC decryption failed (wrong key or damaged text)", e);
            }
        }

        @Override
        public String encryptByRootKey(String key) {
            return encrypt(key, rootKey());
        }

        @Override
        public String decryptByRootKey(String key) {
            return decrypt(key, rootKey());
        }

        private static SecretKeySpec toKey(String key) throws GeneralSecurityException {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        }

        private static String rootKey() {
            String rootKey = System.getProperty(ROOT_KEY_PROPERTY);
            if (rootKey == null || rootKey.isEmpty()) {
                rootKey = System.getenv(ROOT_KEY_ENV);
            }
            if (rootKey == null || rootKey.isEmpty()) {
                throw new IllegalStateException("no root key: set the system property " + ROOT_KEY_PROPERTY
                    + " or the environment variable " + ROOT_KEY_ENV);
            }
            return rootKey;
        }
    }
}
