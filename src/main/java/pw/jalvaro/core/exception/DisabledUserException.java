/*
 * Shiro AuthenticationException subtype with no added state. All four constructors only delegate
 * message and cause to the parent constructors.
 */
package pw.jalvaro.core.exception;

import org.apache.shiro.authc.AuthenticationException;

public class DisabledUserException extends AuthenticationException {
	private static final long serialVersionUID = 2012811696917363207L;

	public DisabledUserException() {
		super();
	}

	public DisabledUserException(String message, Throwable cause) {
		super(message, cause);
	}

	public DisabledUserException(String message) {
		super(message);
	}

	public DisabledUserException(Throwable cause) {
		super(cause);
	}
}
