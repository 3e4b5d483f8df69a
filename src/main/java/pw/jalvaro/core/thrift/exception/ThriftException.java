/*
 * Unchecked exception used either bare or wrapping a cause; since it extends RuntimeException,
 * methods that throw it need not declare it.
 */
package pw.jalvaro.core.thrift.exception;

public class ThriftException extends RuntimeException {
    private static final long serialVersionUID = 2625061177848763805L;

    /**
     * A constructor for ThriftException.
     * 
     */
    public ThriftException() {
        super();
    }

    /**
     * A constructor for ThriftException.
     * 
     * @param cause
     */
    public ThriftException(Throwable cause) {
        super(cause);
    }

}
