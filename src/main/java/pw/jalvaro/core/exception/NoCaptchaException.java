/*
 * AuthenticationException subtype that adds nothing. Each constructor forwards its message and
 * cause to the parent, so Shiro handlers treat it like the parent.
 */
package pw.jalvaro.core.exception;

import org.apache.shiro.authc.AuthenticationException;

public class NoCaptchaException extends AuthenticationException {
	private static final long serialVersionUID = -8385462547381801475L;

	public NoCaptchaException() {
		super();
	}

	public NoCaptchaException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoCaptchaException(String message) {
		super(message);
	}

	public NoCaptchaException(Throwable cause) {
		super(cause);
	}
}
