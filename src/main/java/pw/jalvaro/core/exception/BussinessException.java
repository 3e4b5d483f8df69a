/*
 * Declares one unchecked exception type with an empty form and a message-plus-cause form, the
 * second keeping the original error reachable through getCause.
 */
package pw.jalvaro.core.exception;

/**
 * Unchecked business failure, thrown by utilities whose methods declare no exceptions (for
 * example EDTools and SequenceGenerator). The constructors only delegate.
 */
public class BussinessException extends RuntimeException
{
    private static final long serialVersionUID = -4377462912506394367L;
    
    public BussinessException()
    {
        super();
    }
    
    public BussinessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
