/*
 * Job exception carrying a message, for a job that cannot be found.
 */
package pw.jalvaro.common.job.exception;

public class JobNotExistsException extends JobException{
    private static final long serialVersionUID = 3519645985747852592L;

    public JobNotExistsException(String message) {
        super(message);
    }
}
