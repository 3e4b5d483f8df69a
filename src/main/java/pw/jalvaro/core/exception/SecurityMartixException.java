/*
 * Shiro AuthenticationException subtype with no behaviour of its own. Its four constructors
 * forward the message and cause unchanged, so code catching AuthenticationException handles it
 * too.
 */
package pw.jalvaro.core.exception;

import org.apache.shiro.authc.AuthenticationException;

public class SecurityMartixException extends AuthenticationException {
	private static final long serialVersionUID = -1216559425084843515L;

	public SecurityMartixException() {
		super();
	}

	public SecurityMartixException(String message, Throwable cause) {
		super(message, cause);
	}

	public SecurityMartixException(String message) {
		super(message);
	}

	public SecurityMartixException(Throwable cause) {
		super(cause);
	}
}
