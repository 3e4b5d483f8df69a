package pw.jalvaro.core.parser;

import java.util.Properties;

/**
 * property parser, custom property parser using.
 * 
 * 
 */
public interface PropertyParser {

	/**
	 * only if {@linkplain #match(String)} return true, this method will be executed.
	 * 
	 * @param context
	 *            context
	 * @return the value after parsing.
	 */
	String parse(String context, final Properties properties);

	/**
	 * return true if this parser can solve this context.
	 * 
	 * @param context
	 *            context
	 * @return return true if this parser can solve this context.
	 */
	boolean match(String context);
}
