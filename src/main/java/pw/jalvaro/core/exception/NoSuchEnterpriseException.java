/*
 * AuthenticationException subtype offering only no-argument and message constructors, with no
 * cause constructor.
 */
package pw.jalvaro.core.exception;

import org.apache.shiro.authc.AuthenticationException;

public class NoSuchEnterpriseException extends AuthenticationException
{

    public NoSuchEnterpriseException()
    {
        super();
    }

    public NoSuchEnterpriseException(String message)
    {
        super(message);
    }
}
