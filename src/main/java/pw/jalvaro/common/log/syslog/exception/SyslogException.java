/*
 * Unchecked exception the syslog writers throw when a socket cannot be created, written or closed,
 * usually wrapping the underlying IOException.
 */
package pw.jalvaro.common.log.syslog.exception;

public class SyslogException extends RuntimeException {
	private static final long serialVersionUID = -2013690810355522025L;

	public SyslogException() {
		super();
	}

	public SyslogException(String message) {
		super(message);
	}

	public SyslogException(String message, Throwable cause) {
		super(message, cause);
	}

	public SyslogException(Throwable cause) {
		super(cause);
	}

	/**
	 * Lets subclasses turn off suppression or stack-trace capture.
	 */
	protected SyslogException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
