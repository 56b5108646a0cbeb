package kr.ixtevio.lib.zoneplayer.util;

/**
 * The answer to an HttpUtility request: its body bytes.
 */
public class SimpleHttpResponse {

	private final byte[] httpResponseBody;

	public SimpleHttpResponse(byte[] httpResponseBody) {
		this.httpResponseBody = httpResponseBody;
	}

	public byte[] getHttpResponseBody() {
		return httpResponseBody;
	}
}
