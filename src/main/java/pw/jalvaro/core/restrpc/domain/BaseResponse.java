/*
 * Models a RestClient result whose fields are filled through setters and whose body handling is
 * left to subclasses. needParseBody decides whether parseBody reads the body into the object, and
 * closeWhenBodyParsed makes closing follow that same choice. close releases the wrapped HTTP
 * response when one was set.
 */
package pw.jalvaro.core.restrpc.domain;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Result of a RestClient call: the HTTP response with its status code, headers and content type,
 * plus the body as each subclass reads it. Closing releases the underlying connection.
 */
public abstract class BaseResponse implements Closeable {

	/**
	 * Null until setResponse is called, in which case close does nothing.
	 */
	private CloseableHttpResponse response;

	private int statusCode;

	private Map<String, String> responseHeaders;

	private String contentType;

	/**
	 * @return true when RestClient must read the body with {@link #parseBody()}
	 */
	public abstract boolean needParseBody();

	public abstract void parseBody() throws IOException;

	/**
	 * Closes the response once its body has been read. A response whose body is not parsed stays
	 * open, so the caller can still read the entity and must close it.
	 */
	public void closeWhenBodyParsed() throws IOException {
		// The subclass is asked again here, so needParseBody must give the same answer it gave
		// when RestClient decided whether to call parseBody, or a parsed response could stay open.
		if (needParseBody()) {
			close();
		}
	}

	@Override
	public void close() throws IOException {
		// The null check lets close run on an object whose response was never set.
		if (response != null) {
			response.close();
		}
	}

	public CloseableHttpResponse getResponse() {
		return response;
	}

	public void setResponse(CloseableHttpResponse response) {
		this.response = response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(Map<String, String> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
