/*
 * Job exception with no message or cause, for a job type that cannot be handled.
 */
package pw.jalvaro.common.job.exception;

public class BadJobTypeException extends JobException{
	private static final long serialVersionUID = 3519645985747852592L;

	public BadJobTypeException() {
    }

}
