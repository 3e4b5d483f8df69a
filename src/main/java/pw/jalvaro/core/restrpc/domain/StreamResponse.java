/*
 * needParseBody returns false and parseBody does nothing, so the response entity is left unread.
 */
package pw.jalvaro.core.restrpc.domain;

import java.io.IOException;

public class StreamResponse extends BaseResponse {

	@Override
	public boolean needParseBody() {
		return false;
	}

	@Override
	public void parseBody() throws IOException {
		//NOTHING TO DO
	}

}
