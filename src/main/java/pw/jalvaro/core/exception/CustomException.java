/*
 * Declares an unchecked exception with a message-only form and a message-plus-cause form;
 * subclasses reuse both through super calls.
 */
package pw.jalvaro.core.exception;

/**
 * Unchecked base of the project's own exceptions, such as ThriftPoolException. The constructors
 * only delegate.
 */
public class CustomException extends RuntimeException
{
    private static final long serialVersionUID = -6057383279263624407L;
    
    public CustomException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public CustomException(String message)
    {
        super(message);
    }
}
