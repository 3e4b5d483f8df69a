/*
 * Checks whether a service node answers over HTTP or HTTPS and writes the outcome back onto the
 * node. The check requests the node's service address joined with its check path. monitor picks
 * httpsConnect or httpConnect from the URL prefix and retries up to three times until it gets a
 * 2xx code. It then records a one-entry JSON map of URL to result, the check time and an online or
 * offline status. Both connect methods turn every failure into the 404 code instead of throwing.
 */
package pw.jalvaro.common.monitor.method;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.monitor.domain.ServiceNode;
import pw.jalvaro.core.utils.JsonUtils;
import pw.jalvaro.core.utils.MethodLogAble;

public class HttpMonitor implements MonitorIface {
	/**
	 * Returned for any exception in either connect method; monitor treats it like any other
	 * non-2xx reply, so the attempt fails.
	 */
	private static final int COONECT_FAILED = 404;

	private static final String HTTP_STR = "http";

	private static final String HTTPS_STR = "https";

	private static final Logger LOGGER = LoggerFactory
			.getLogger(HttpMonitor.class);

	/**
	 * https 探测用的证书管理，按 JVM 默认的信任库校验证书
	 */
	private static class MyTrustManager implements X509TrustManager {
		/**
		 * Trust manager from the platform's default factory; all three checks below pass straight
		 * through to it.
		 */
		private final X509TrustManager trustManager;

		MyTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the JVM's default trust store.
			factory.init((KeyStore) null);
			// Takes the first manager and casts it to X509TrustManager; the cast throws if the
			// factory returns another kind first.
			trustManager = (X509TrustManager) factory.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			trustManager.checkClientTrusted(certs, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			trustManager.checkServerTrusted(certs, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return trustManager.getAcceptedIssuers();
		}
	}

	/**
	 * 使用http协议获取
	 * 
	 * @param urlStr
	 * @param timeout
	 * @return HTTP返回码，连接失败时为404
	 */
	public int httpConnect(String urlStr, int timeout) {
		// Declared outside the try so the finally block can disconnect even when connect or
		// getResponseCode throws.
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(timeout);
			urlConn.setReadTimeout(timeout);
			// setFollowRedirects is static, so it changes the default for HttpURLConnection
			// instances created afterwards anywhere in the JVM.
			HttpURLConnection.setFollowRedirects(true);
			urlConn.connect();

			// 获取HTTP返回码
			return urlConn.getResponseCode();

		} catch (IOException e) {
			// Any IOException, including a malformed URL or a connect or read timeout, is logged
			// and returned as 404 instead of being thrown.
			LOGGER.error(e.getMessage(), e);
			return COONECT_FAILED;

		} finally {
			if (null != urlConn) {
				urlConn.disconnect();
			}
		}
	}

	/**
	 * 使用https协议获取
	 * 
	 * @param urlStr
	 * @param timeout
	 * @return HTTP返回码，连接失败时为404
	 */
	public int httpsConnect(String urlStr, int timeout) {
		HttpsURLConnection urlConn = null;
		try {
			// A new TLS context is built on every call, with the default-store trust manager
			// above; the null arguments leave key managers and randomness at their defaults.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new MyTrustManager() },
					null);
			URL url = new URL(urlStr);
			urlConn = (HttpsURLConnection) url.openConnection();
			urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(timeout);
			HttpURLConnection.setFollowRedirects(true);
			urlConn.setReadTimeout(timeout);

			// getResponseCode opens the connection itself, so no explicit connect call is needed
			// here.
			return urlConn.getResponseCode();

		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return COONECT_FAILED;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return COONECT_FAILED;
		} finally {
			if (null != urlConn) {
				urlConn.disconnect();
			}
		}
	}

	@MethodLogAble
	@Override
	public ServiceNode monitor(ServiceNode node, String monitorType, int timeout) {
		// isCheck keeps only the result of the last attempt, because the loop stops at the first
		// success.
		boolean isCheck = false;
		String urlStr = null;
		int rspCode;
		// 失败重试3次
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			// Address and check path are joined with no separator added, so the stored values must
			// supply any slash between them.
			urlStr = node.getServiceAddr() + node.getCheckPath();
			String scheme = urlStr.toLowerCase(Locale.US);
			rspCode = COONECT_FAILED;
			// https is tested first because every https URL also starts with http; the lowercased
			// copy makes the test case-insensitive. A URL with neither prefix keeps 404 and fails
			// all three attempts.
			if (scheme.startsWith(HTTPS_STR)) {
				rspCode = httpsConnect(urlStr, timeout);
			} else if (scheme.startsWith(HTTP_STR)) {
				rspCode = httpConnect(urlStr, timeout);
			}

			// Only codes 200 to 299 count as healthy: 204 passes, while 301, 404 or 500 fail.
			if (HttpURLConnection.HTTP_OK <= rspCode
					&& rspCode < HttpURLConnection.HTTP_MULT_CHOICE) {
				isCheck = true;
			} else {
				isCheck = false;
			}

			if (isCheck) {
				break;
			}
		}
		// 组装反馈值
		Map<String, Boolean> maps = new HashMap<String, Boolean>(1);
		// The map's one key is the checked URL and its value is the final result.
		maps.put(node.getServiceAddr() + node.getCheckPath(), isCheck);
		node.setRunStatusDesc(JsonUtils.toJson(maps));
		// Stored as epoch milliseconds.
		node.setRunStatusUpdateTime(new Date().getTime());
		// 检测状态转换
		if (isCheck) {
			node.setRunStatus(ServiceNode.STATUS_ONLINE);
		} else {
			node.setRunStatus(ServiceNode.STATUS_OFFLINE);
		}
		return node;
	}
}
