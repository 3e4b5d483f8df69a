/*
 * Job exception for an operation a job does not allow, built with or without a message.
 */
package pw.jalvaro.common.job.exception;

public class UnSupportedOperException extends JobException{
    private static final long serialVersionUID = 3519645985747852592L;

    public UnSupportedOperException() {
    }

    public UnSupportedOperException(String message) {
        super(message);
    }

}
