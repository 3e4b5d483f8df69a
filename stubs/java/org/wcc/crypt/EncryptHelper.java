/*
 * Stand-in for the outside library org.wcc.crypt (EncryptHelper). A small replacement written
 * from the callers: hex text to and from bytes.
 */
package org.wcc.crypt;

public final class EncryptHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private EncryptHelper() {
    }

    /**
     * Bytes as upper-case hex text, two characters a byte.
     */
    public static String parseByte2HexStr(byte[] buf) {
        char[] chars = new char[buf.length * 2];
        for (int i = 0; i < buf.length; i++) {
            chars[i * 2] = HEX[(buf[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[buf[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Hex text (either case) back to bytes; throws IllegalArgumentException for text that is not
     * hex.
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() % 2 != 0) {
            throw new IllegalArgumentException("hex text has an odd length");
        }
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hexStr.charAt(i * 2), 16);
            int low = Character.digit(hexStr.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex text");
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
