/*
 * Lists client kinds, each tied to a fixed byte code. build(byte) maps a code back to its
 * constant, and build(String) matches names regardless of case.
 */
package pw.jalvaro.common.log;

import java.util.Locale;

public enum ClientType {

    PC((byte) 0), WEB((byte) 1), ANDROID((byte) 2), IOS((byte) 3), PCCLOUD((byte) 4), OTHERS((byte) 5);
    private byte value;

    private ClientType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    public String toShowString() {
        // For example, PCCLOUD gives "pccloud".
        return toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Unknown names throw IllegalArgumentException from valueOf, and a null name throws
     * NullPointerException.
     */
    public static ClientType build(String name) {
        return ClientType.valueOf(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Codes outside 0 to 5 return null, for example build((byte) 6).
     */
    public static ClientType build(byte value) {
        switch (value) {
            case 0:
                return PC;
            case 1:
                return WEB;
            case 2:
                return ANDROID;
            case 3:
                return IOS;
            case 4:
                return PCCLOUD;
            case 5:
                return OTHERS;
            default:
                return null;


        }
    }
}
