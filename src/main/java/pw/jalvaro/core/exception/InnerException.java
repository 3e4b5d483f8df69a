/*
 * Declares an unchecked exception that carries only a message, so no cause is ever attached when
 * it is thrown.
 */
package pw.jalvaro.core.exception;

/**
 * Unchecked failure caused by a wrong internal call, e.g. SpringContextUtil.getBean with a null
 * type. The constructor only delegates.
 */
public class InnerException extends RuntimeException
{
    private static final long serialVersionUID = 3870961658421452210L;
    
    public InnerException(String message)
    {
        super(message);
    }
}
