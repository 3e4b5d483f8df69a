/*
 * Declares an unchecked exception carrying only a message; callers need not declare or catch it.
 */
package pw.jalvaro.core.exception;

/**
 * Unchecked internal server error, e.g. SpringContextUtil.getBean with a null name. The
 * constructor only delegates.
 */
public class InternalServerErrorException extends RuntimeException
{
    private static final long serialVersionUID = -2109864021437353398L;
    
    public InternalServerErrorException(String message)
    {
        super(message);
    }
}
