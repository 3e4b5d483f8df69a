/*
 * Times each request and logs an access line once it completes. doPreHandle stores the start
 * millis in a static ThreadLocal. doAfterCompletion reads that value back on the same thread to
 * build the log line and to pass the elapsed time to TimeConsumeUtils, so the pre-handle call must
 * run first.
 */
package pw.jalvaro.core.log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import pw.jalvaro.core.interceptor.ExcludeAbleInterceptor;
import pw.jalvaro.core.utils.TimeConsumeUtils;

/**
 * <pre>
 * records the start time of each request and, once the request has completed,
 * logs its response code, method, request path, query and time consumed.
 * </pre>
 * 
 */
public class AfterAccessInterceptor extends ExcludeAbleInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(AfterAccessInterceptor.class);

	/**
	 * Holds the start time per thread, so concurrent requests on different threads do not
	 * overwrite each other's value.
	 */
	private static final ThreadLocal<Long> TIME = new ThreadLocal<Long>();

	@Override
	public boolean doPreHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		regiestStartTime();
		return true;
	}

	@Override
	public void doAfterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		LOGGER.info(generateAccessLog(request, response));
		// The elapsed time is computed again for this call, so it can be a few milliseconds larger
		// than the value written in the log line.
		TimeConsumeUtils.compareTimeConsuming(request, response, getTimeConsuming());
	}

	private String generateAccessLog(HttpServletRequest request, HttpServletResponse response) {
		final StringBuilder sb = new StringBuilder("[ ");
		sb.append("Return: ").append(getResponseCode(request, response)).append("; ");
		sb.append("Method: ").append(request.getMethod()).append("; ");
		sb.append("RequestPath: ").append(request.getRequestURI()).append("; ");
		sb.append("Query: ").append(request.getQueryString()).append("; ");
		sb.append("TimeConsuming: ").append(getTimeConsuming()).append(" ]");
		return sb.toString();
	}

	private void regiestStartTime() {
		TIME.set(System.currentTimeMillis());
	}

	private long getTimeConsuming() {
		// Unboxes the stored start time; if doPreHandle did not run on this thread the value is
		// null and this throws NullPointerException.
		return System.currentTimeMillis() - TIME.get();
	}

	private int getResponseCode(HttpServletRequest request, final HttpServletResponse response) {
		// A status stored on the request under the HttpStatus class's toString key wins over the
		// response's own status. The attribute must be an HttpStatus, or the cast below throws
		// ClassCastException.
		final Object status = request.getAttribute(HttpStatus.class.toString());
		if (null == status) {
			return response.getStatus();
		}
		return ((HttpStatus) status).value();
	}

	/**
	 * 
	 * <pre>
	 * if no status was stored on the request, returns 200 when there is no exception, otherwise 500.
	 * </pre>
	 * 
	 * @param request
	 * @param ex
	 * @return
	 */
	@SuppressWarnings("unused")
	private int getResponseCode(HttpServletRequest request, final Exception ex) {
		final Object status = request.getAttribute(HttpStatus.class.toString());
		if (null == status) {
			if (null == ex) {
				return HttpStatus.OK.value();
			}
			return HttpStatus.INTERNAL_SERVER_ERROR.value();
		}
		return ((HttpStatus) status).value();
	}
}
