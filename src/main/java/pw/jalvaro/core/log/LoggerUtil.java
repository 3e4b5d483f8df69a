/*
 * Holds the MDC key name and one static method that stamps the calling thread with a new
 * 32-character hex id.
 */
package pw.jalvaro.core.log;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * <pre>
 * gives the current thread a fresh log id, kept in the slf4j MDC under {@link #LOG_ID},
 * so that a log pattern with %X{logId} ties together all lines of one request or job run.
 * </pre>
 * 
 */
public final class LoggerUtil {

	public static final String LOG_ID = "logId";

	private LoggerUtil() {
	}

	/**
	 * replaces the current thread's log id with a new random one.
	 */
	public static void regiestThreadLocalLog() {
		// The 36-character UUID text loses its four dashes. The MDC is per thread, so a pooled
		// thread keeps its old id until this is called again.
		MDC.put(LOG_ID, UUID.randomUUID().toString().replace("-", ""));
	}
}
