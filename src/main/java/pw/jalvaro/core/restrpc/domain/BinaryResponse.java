package pw.jalvaro.core.restrpc.domain;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class BinaryResponse extends BaseResponse {

	private byte[] responseBody;

	public byte[] getResponseBody() {
		// Returns a copy, so callers cannot change the stored body. An empty array is returned
		// when nothing was parsed.
		return (responseBody == null ? ArrayUtils.EMPTY_BYTE_ARRAY : responseBody.clone());
	}

	@Override
	public boolean needParseBody() {
		return true;
	}

	@Override
	public void parseBody() throws IOException {
		CloseableHttpResponse response = this.getResponse();
		if (response != null && response.getEntity() != null) {
			// Reads the whole entity into memory. It is skipped when no response or no entity
			// (e.g. 204) is set, leaving the body null.
			this.responseBody = EntityUtils.toByteArray(response.getEntity());
		}
	}

}
