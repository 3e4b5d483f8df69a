/*
 * Declares three levels in the order DEBUG, INFO, ERROR, so their ordinals rise with severity.
 */
package pw.jalvaro.core.log;

/**
 * log level of {@link pw.jalvaro.core.utils.MethodLogAble}, read by {@link MethodLogAspect}.
 */
public enum Level {
	DEBUG, INFO, ERROR
}
