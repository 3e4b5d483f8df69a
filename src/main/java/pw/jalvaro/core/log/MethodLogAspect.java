/*
 * Wraps each method annotated with MethodLogAble in around advice that writes a begin line, runs
 * the method, then writes an end line. The end line holds the outcome, elapsed milliseconds and
 * formatted return value. The annotation's flags decide whether a new log id is registered first
 * and whether arguments and result are printed, and its level picks the log methods. The end line
 * is written in a finally block, so it appears both on normal return and when the method throws;
 * the throwable is rethrown as is.
 */
package pw.jalvaro.core.log;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pw.jalvaro.core.utils.MethodLogAble;

/**
 * <pre>
 * logs the begin and end of each method annotated with {@link MethodLogAble}.
 * with level {@link Level#DEBUG} both lines are logged at debug, otherwise at info;
 * on failure the end line is logged at error for {@link Level#ERROR}, otherwise at warn.
 * 
 * 		Begin Method: ReviewsController.queryDetailReviews( .. ); Args: [ param1, param2, ..]
 * 		Result: Succeed; TimeConsuming: 130  ; Method: ReviewsController.queryDetailReviews( .. ); Return: Vo
 * 
 * supports {@link LogFormat}, otherwise falls back to {@link ReflectionToStringBuilder#toString(Object)}
 * </pre>
 * 
 */
@Component
@Aspect
public class MethodLogAspect {

	private static final String FORMAT_BEGIN = "Begin Method: %1$s; Args: %2$s ;";
	/**
	 * %1$-3s and %2$-5s left-justify to minimum widths, so a time of 130 is padded to "130  ";
	 * longer values such as "Succeed" are not cut.
	 */
	private static final String FORMAT_END = "Result: %1$-3s; TimeConsuming: %2$-5s; Method: %3$s; Return: %4$s ";
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodLogAspect.class);
	private static final String NO_PRINT_ARGS = "[no print args]";
	private static final String NO_PRINT_RESULT = "[no print result]";

	@Around(value = "@annotation(methodLogAble)", argNames = "methodLogAble")
	public Object recordMethodLog(final ProceedingJoinPoint pjp, MethodLogAble methodLogAble) throws Throwable {
		// The id is registered before the begin line is printed, so both lines are written after
		// it is set.
		if (methodLogAble.newLogId()) {
			LoggerUtil.regiestThreadLocalLog();
		}
		String result = "Succeed";
		final long start = System.currentTimeMillis();
		String args = "";
		String retValue = "";
		Throwable error = null;
		String message = null;
		try {
			if (methodLogAble.isPrintArgs()) {
				// With printing on but no arguments, args stays empty and the line reads "Args:
				// ;".
				if (null != pjp.getArgs() && pjp.getArgs().length > 0) {
					args = logFormat(pjp.getArgs());
				}
			} else {
				args = NO_PRINT_ARGS;
			}
			message = String.format(FORMAT_BEGIN, pjp.toShortString(), args);
			printLog(message, methodLogAble);

			final Object retVal = pjp.proceed();

			if (methodLogAble.isPrintResult()) {
				if (null != retVal) {
					retValue = logFormat(retVal);
				}
			} else {
				retValue = NO_PRINT_RESULT;
			}
			return retVal;
		} catch (RuntimeException e) {
			result = "Failed";
			error = e;
			throw e;
		} catch (Throwable e) {
			result = "Failed";
			error = e;
			throw e;
		} finally {
			message = String.format(FORMAT_END, result, System.currentTimeMillis() - start, pjp.toShortString(), retValue);
			printLog(message, methodLogAble, error);
		}

	}

	private String logFormat(Object obj) {
		if (null == obj) {
			return "null";
		}
		// Types implementing LogFormat supply their own text. Strings, builders and streams use
		// toString, and anything else is dumped field by field by reflection.
		if (obj instanceof LogFormat) {
			return ((LogFormat) obj).logFormat();
		}
		if (obj instanceof String || obj instanceof StringBuilder || obj instanceof StringBuffer || obj instanceof InputStream
				|| obj instanceof OutputStream) {
			return obj.toString();
		}

		return ReflectionToStringBuilder.toString(obj);
	}

	private String logFormat(Object[] args) {
		if (null == args) {
			return "null";
		}
		if (args.length == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder("[");
		for (final Object obj : args) {
			// Every element, the last one included, is followed by ", ", which gives e.g. "[a, b,
			// ]".
			sb.append(logFormat(obj)).append(", ");
		}
		sb.append("]");
		return sb.toString();
	}

	private void printLog(String message, MethodLogAble methodLogAble) {
		final Level level = methodLogAble.value();
		if (Level.DEBUG.equals(level)) {
			LOGGER.debug(message);
		} else {
			LOGGER.info(message);
		}
	}

	private void printLog(String message, MethodLogAble methodLogAble, Throwable error) {
		if (null == error) {
			printLog(message, methodLogAble);
		} else {
			Level level = methodLogAble.value();
			// Only the ERROR level raises a failure to error; every other level logs failures at
			// warn with the stack trace.
			if (Level.ERROR.equals(level)) {
				LOGGER.error(message, error);
			} else {
				LOGGER.warn(message, error);
			}
		}

	}

}
