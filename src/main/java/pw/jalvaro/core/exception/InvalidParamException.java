/*
 * Declares a checked exception, so every method that throws it must declare it and its callers
 * must handle it; it has an empty form and a message form.
 */
package pw.jalvaro.core.exception;

/**
 * Checked failure of a parameter check, such as Limit.checkParameter or Order.checkParameter,
 * which declare it. The constructors only delegate.
 */
public class InvalidParamException extends Exception
{
    private static final long serialVersionUID = 6925343118374125582L;
    
    public InvalidParamException()
    {
        super();
    }
    
    public InvalidParamException(String message)
    {
        super(message);
    }
}
