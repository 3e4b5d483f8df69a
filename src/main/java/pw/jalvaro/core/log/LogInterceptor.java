/*
 * Starts a fresh thread-local log id for each request and logs one line describing it before the
 * handler runs. The line lists protocol, scheme, method, URI, query and each header's values.
 * Headers whose lower-cased name is in the configured exclusion set are skipped.
 */
package pw.jalvaro.core.log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.core.interceptor.ExcludeAbleInterceptor;

/**
 * <pre>
 * registers a new thread-local log id for each request and logs the request's
 * protocol, scheme, method, path, query and headers (except the excluded ones).
 * </pre>
 * 
 */
public class LogInterceptor extends ExcludeAbleInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogInterceptor.class);

	/**
	 * Entries must be lower case, since each header name is lower-cased with the English locale
	 * before the lookup. The set is empty by default, so every header is logged.
	 */
	private Set<String> excludeHeaders = new HashSet<String>(10);

	@Override
	public boolean doPreHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		try {
			LoggerUtil.regiestThreadLocalLog();
			LOGGER.info(generateAccessLog(request));
			return true;
		} catch (Exception e) {
			LOGGER.error("", e);
			// Returning false stops the request from reaching the handler when registering the id
			// or building the line throws.
			return false;
		}
	}

	private String generateAccessLog(HttpServletRequest request) {
		final StringBuilder sb = new StringBuilder("[ ");
		sb.append("Protocol: ").append(request.getProtocol()).append("; ");
		sb.append("Scheme: ").append(request.getScheme()).append("; ");
		sb.append("Method: ").append(request.getMethod()).append("; ");
		sb.append("RequestPath: ").append(request.getRequestURI()).append("; ");
		sb.append("Query: ").append(request.getQueryString()).append("; ");
		sb.append("Header: {");
		Enumeration<String> headerNames = request.getHeaderNames();
		String headerName = null;
		Enumeration<String> values = null;
		boolean hasMoreValue = false;
		while (headerNames.hasMoreElements()) {
			headerName = headerNames.nextElement();
			if (excludeHeaders.contains(headerName.toLowerCase(Locale.ENGLISH))) {
				continue;
			}
			sb.append(headerName).append(": ");
			values = request.getHeaders(headerName);
			hasMoreValue = values.hasMoreElements();
			while (hasMoreValue) {
				// Each value is followed by "; ", so a header with two values logs as "Accept: a;
				// b; " and the next header name follows directly.
				sb.append(values.nextElement()).append("; ");
				hasMoreValue = values.hasMoreElements();
			}
		}
		sb.append(" }");
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * headers (lower-case names) which are left out of the access log.
	 * 
	 * @param excludeHeaders
	 *            the excludeHeaders to set
	 */
	public void setExcludeHeaders(Set<String> excludeHeaders) {
		// Replaces the default set outright rather than adding to it.
		this.excludeHeaders = excludeHeaders;
	}

}
