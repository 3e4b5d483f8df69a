/*
 * Provides a Spring MVC interceptor base that decides for each request whether its hooks run, by
 * matching the request path against a configurable list of Ant patterns. preHandle and
 * afterCompletion each recompute the exclusion from the request. A path skipped on the way in is
 * therefore also skipped on the way out, and the two subclass hooks always see the same set of
 * requests. Subclasses supply doPreHandle and may override doAfterCompletion.
 */
package pw.jalvaro.core.interceptor;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.UrlPathHelper;

/**
 * <pre>
 * interceptor base that skips requests whose path within the application
 * (e.g. "/api/v2/files/1" for "/app/api/v2/files/1") matches one of the
 * excluded Ant patterns (e.g. "/static/**"); other requests go to
 * {@link #doPreHandle} and {@link #doAfterCompletion}.
 * </pre>
 * 
 */
public abstract class ExcludeAbleInterceptor extends HandlerInterceptorAdapter {

	/**
	 * Both helpers are static, so every instance and every request thread uses the same matcher
	 * and path helper.
	 */
	private static final PathMatcher PATH_MATCHER = new AntPathMatcher();

	private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

	/**
	 * Starts empty, so until setExcludeUrls is called no request is excluded and every request
	 * reaches doPreHandle.
	 */
	private List<String> excludeUrls = new ArrayList<String>(10);

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		// Returning true lets an excluded request go on to the handler without running
		// doPreHandle.
		if (isExcluded(request)) {
			return true;
		}
		return doPreHandle(request, response, handler);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		if (!isExcluded(request)) {
			doAfterCompletion(request, response, handler, ex);
		}
	}

	/**
	 * called by preHandle for requests that are not excluded.
	 * 
	 * @return true to go on with the handler chain
	 */
	public abstract boolean doPreHandle(HttpServletRequest request, HttpServletResponse response, Object handler);

	/**
	 * called by afterCompletion for requests that are not excluded; does nothing by default.
	 */
	public void doAfterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
	}

	private boolean isExcluded(HttpServletRequest request) {
		final String path = URL_PATH_HELPER.getPathWithinApplication(request);
		for (final String pattern : excludeUrls) {
			// The first matching pattern ends the loop. An empty list never matches. The list is
			// iterated directly, so setExcludeUrls must not be given null.
			if (PATH_MATCHER.match(pattern, path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ant patterns of the paths to skip, relative to the application context.
	 * 
	 * @param excludeUrls
	 *            the excludeUrls to set
	 */
	public void setExcludeUrls(List<String> excludeUrls) {
		// The given list is kept rather than copied, so later changes to the caller's list change
		// which paths are excluded.
		this.excludeUrls = excludeUrls;
	}
}
