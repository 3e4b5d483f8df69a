/*
 * Mutable holder that carries an Apache HttpClient response together with an int redirect count,
 * which starts at 0. The setters store values without checks.
 */
package pw.jalvaro.core.restrpc;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * <pre>
 * 重定向次数 和 http执行结果的上下文
 * 
 */
public class LoopContext {
	private CloseableHttpResponse closeableHttpResponse;
	private int redirectCount;

	public CloseableHttpResponse getCloseableHttpResponse() {
		return closeableHttpResponse;
	}

	public int getRedirectCount() {
		return redirectCount;
	}

	public void setCloseableHttpResponse(CloseableHttpResponse closeableHttpResponse) {
		this.closeableHttpResponse = closeableHttpResponse;
	}

	public void setRedirectCount(int redirectCount) {
		this.redirectCount = redirectCount;
	}

}
