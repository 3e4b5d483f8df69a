package pw.jalvaro.core.restrpc.domain;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class TextResponse extends BaseResponse {
	/**
	 * Text format
	 */
	private String responseBody;

	public String getResponseBody() {
		return responseBody;
	}

	@Override
	public boolean needParseBody() {
		return true;
	}

	@Override
	public void parseBody() throws IOException {
		CloseableHttpResponse response = this.getResponse();
		if (response != null && response.getEntity() != null) {
			// Reads the whole entity as text in its declared charset, which HttpClient defaults to
			// ISO-8859-1. The body stays null without a response or an entity (e.g. 204).
			this.responseBody = EntityUtils.toString(response.getEntity());
		}
	}

}
