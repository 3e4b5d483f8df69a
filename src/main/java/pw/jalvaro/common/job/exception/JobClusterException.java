/*
 * Job exception for cluster failures, built from a message, a cause, or both, each passed straight
 * to JobException.
 */
package pw.jalvaro.common.job.exception;

public class JobClusterException extends JobException{
    private static final long serialVersionUID = 3519645985747852592L;

    public JobClusterException(String message) {
        super(message);
    }

    public JobClusterException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobClusterException(Throwable cause) {
        super(cause);
    }
}
