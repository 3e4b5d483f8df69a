/*
 * Checked, so callers must catch or declare it; the four constructors mirror those of Exception
 * and pass their arguments straight through.
 */
package pw.jalvaro.common.job.exception;

/**
 * Checked base of every job failure; the other exceptions of this package extend it.
 */
public class JobException extends Exception {
    private static final long serialVersionUID = -2370436417389540527L;

    public JobException() {
    }

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobException(Throwable cause) {
        super(cause);
    }
}
