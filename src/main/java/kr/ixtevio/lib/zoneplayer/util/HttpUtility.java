/*
 * Sends HTTP GET requests: get appends a query built from the params, opens the connection with a
 * 15-second connect and read timeout plus any headers, and reads the whole body. A status of 400
 * or above makes it read the error stream instead, and an IOException gives null. One shared
 * instance is created lazily by getInstance.
 */
package kr.ixtevio.lib.zoneplayer.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP GET with query parameters, used for the LMS progress reports.
 */
public class HttpUtility {

	private static final int TIMEOUT_MS = 15000;

	private static HttpUtility instance;

	public static synchronized HttpUtility getInstance() {
		if (instance == null)
			instance = new HttpUtility();
		return instance;
	}

	/**
	 * GETs url with params appended to its query (each value URL-encoded as UTF-8) and the given
	 * request headers (may be null). Returns null when the request cannot be made.
	 */
	public SimpleHttpResponse get(String url, Map<String, String> headers, HashMap<String, String> params) {
		if (StringUtil.isBlank(url))
			return null;

		HttpURLConnection conn = null;
		try {
			// makeQuery returns "" when there are no params, so the URL then goes out unchanged.
			conn = (HttpURLConnection) new URL(url + makeQuery(url, params)).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			}
			int code = conn.getResponseCode();
			// Error bodies are read as well, so a 404 still yields a response; getErrorStream can
			// be null, which readAll turns into an empty body.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new SimpleHttpResponse(readAll(in));
		} catch (IOException e) {
			Lib.log("http get fail: " + url + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String makeQuery(String url, HashMap<String, String> params) throws IOException {
		if (params == null || params.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			sb.append(sb.length() == 0 ? (url.contains("?") ? "&" : "?") : "&");
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
			// A null value is sent empty, as "key=".
			sb.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		if (in == null)
			return new byte[0];
		try {
			return ByteStreams.toByteArray(in);
		} finally {
			// Closes the stream even when reading it fails.
			in.close();
		}
	}
}
