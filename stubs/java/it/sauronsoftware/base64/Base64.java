/*
 * Stand-in for the outside library javabase64 (it.sauronsoftware.base64). A small replacement
 * written from the callers: only the two static byte[] methods they use, handing on to
 * java.util.Base64.
 */
package it.sauronsoftware.base64;

public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes as Base64 text bytes (no line breaks).
     */
    public static byte[] encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /**
     * Decodes Base64 text bytes; throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(byte[] bytes) {
        return java.util.Base64.getDecoder().decode(bytes);
    }
}
