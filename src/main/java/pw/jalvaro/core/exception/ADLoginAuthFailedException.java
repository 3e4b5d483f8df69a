/*
 * Shiro AuthenticationException subtype with no fields or logic of its own. Its four constructors
 * pass message and cause straight to the parent, so any handler for AuthenticationException also
 * catches it.
 */
package pw.jalvaro.core.exception;

import org.apache.shiro.authc.AuthenticationException;

public class ADLoginAuthFailedException extends AuthenticationException
{
    private static final long serialVersionUID = 1415701433937878211L;
    
    public ADLoginAuthFailedException()
    {
        super();
    }
    
    public ADLoginAuthFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public ADLoginAuthFailedException(String message)
    {
        super(message);
    }
    
    public ADLoginAuthFailedException(Throwable cause)
    {
        super(cause);
    }
    
}
