/*
 * Checked exception for picture processing failures, carrying a message and optionally the
 * underlying cause.
 */
package pw.jalvaro.common.plugins.picture;

public class PictureHandlerException extends Exception {

    private static final long serialVersionUID = -6178003918212543535L;

    public PictureHandlerException(String msg) {
        super(msg);
    }

    public PictureHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
