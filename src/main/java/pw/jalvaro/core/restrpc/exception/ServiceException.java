/*
 * Unchecked exception carrying an int status code, which toString appends to the usual exception
 * text.
 */
package pw.jalvaro.core.restrpc.exception;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = -3694916862195190933L;

    /**
     * Defaults to 0. toString leaves the code out only when it is -1, so a message-only instance
     * prints " -- Status Code: 0".
     */
    private int statusCode = 0;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    

    public ServiceException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public ServiceException(String msg, Throwable exception, int statusCode) {
		super(msg, exception);
		this.statusCode = statusCode;
	}

	@Override
    public String toString() {
		StringBuffer myString = new StringBuffer(super.toString());
		if(statusCode != -1){
			myString.append(" -- Status Code: ").append(statusCode);
		}
		return myString.toString();
    }

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int responseCode) {
		this.statusCode = responseCode;
	}
}
