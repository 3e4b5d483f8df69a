/*
 * Exception that passes a message, and optionally the throwable that caused it, straight to the
 * CustomException constructors, adding no fields or behavior of its own.
 */
package pw.jalvaro.core.thrift.exception;

import pw.jalvaro.core.exception.CustomException;

public class ThriftPoolException extends CustomException {
    private static final long serialVersionUID = 4033676957545897760L;

    /**
     * A constructor for ThriftPoolException.
     * 
     * @param message
     * @param cause
     */
    public ThriftPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A constructor for ThriftPoolException.
     * 
     * @param message
     */
    public ThriftPoolException(String message) {
        super(message);
    }

}
