/*
 * Unchecked exception for verification code failures, carrying only a message.
 */
package pw.jalvaro.core.verifycode;

/**
 * 验证码异常
 */
public class VerfyCodeException extends RuntimeException {
    private static final long serialVersionUID = 8141050655062369610L;

    public VerfyCodeException(String message) {
        super(message);
    }
}
