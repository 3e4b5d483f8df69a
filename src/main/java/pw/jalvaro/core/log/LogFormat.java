package pw.jalvaro.core.log;

/**
 * implemented by objects that give their own text for the method log of {@link MethodLogAspect}.
 */
public interface LogFormat {

	/**
	 * @return the text logged for this object
	 */
	String logFormat();
}
