/*
 * Stand-in for the outside library org.wcc.crypt (Crypter). A small replacement written from the
 * callers: text encryption with a given key, and of keys with the root key.
 */
package org.wcc.crypt;

/**
 * Encrypts and decrypts text. Keys are text; encrypted text is hex. Failures are unchecked.
 */
public interface Crypter {

    /**
     * Encrypts content with key.
     */
    String encrypt(String content, String key);

    /**
     * Decrypts what {@link #encrypt(String, String)} made with the same key.
     */
    String decrypt(String content, String key);

    /**
     * Encrypts a key with the root key (see {@link CrypterFactory#ROOT_KEY_PROPERTY}).
     */
    String encryptByRootKey(String key);

    /**
     * Decrypts a key that {@link #encryptByRootKey(String)} made.
     */
    String decryptByRootKey(String key);
}
