/*
 * Checked exception for malformed JPEG input; ExifFormatException extends it.
 */
package pw.jalvaro.common.plugins.jpeg;

public class JpegFormatException extends Exception {
    /** Serial version UID for serializable class. */
    private static final long serialVersionUID = -6178003918212543535L;

    public JpegFormatException(String msg) {
        super(msg);
    }

    /**
     * Joins the two message parts directly, with no separator between them.
     */
    public JpegFormatException(String pmsg, String msg, Throwable th) {
        super(pmsg + msg, th);
    }

    public JpegFormatException(String msg, Throwable th) {
        super(msg, th);
    }
}
