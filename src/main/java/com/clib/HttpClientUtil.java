/*
 * Sends one JSON POST over HttpURLConnection and returns the reply body as UTF-8 text, whatever
 * the status code. Connection failures are sorted into the three declared exceptions, so callers
 * can tell a refused connection from a connect timeout or a read timeout. Any other IOException is
 * printed and turned into a null result.
 */
package com.clib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class HttpClientUtil {
	/**
	 * In milliseconds; a read may wait three times as long as the connect.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * POSTs content (none when null) as UTF-8 with the given headers (none when null) and returns the
	 * reply body, or null when the exchange fails in any other way than the three declared ones.
	 */
	public static String httpPostUTF8Content(String url, Map<String, String> headers, String content)
			throws HttpHostConnectException, ConnectTimeoutException, SocketTimeoutException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Set before the caller's headers, so a caller header with the same name replaces it.
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			try {
				if (content != null) {
					// Must happen before connect(), and only when there is content; otherwise
					// getOutputStream() below would fail.
					conn.setDoOutput(true);
				}
				// connect() is called on its own so that only failures while connecting are mapped
				// below.
				conn.connect();
			} catch (ConnectException e) {
				// A refused connection becomes the Apache HttpHostConnectException, with no host
				// given.
				throw new HttpHostConnectException(e, null);
			} catch (SocketTimeoutException e) {
				// A timeout while connecting becomes ConnectTimeoutException. A
				// SocketTimeoutException raised later is a read timeout and leaves the method
				// unchanged.
				throw new ConnectTimeoutException("connect to " + url + " timed out");
			}
			if (content != null) {
				OutputStream out = conn.getOutputStream();
				out.write(content.getBytes("UTF-8"));
				out.close();
			}
			// Status 400 and above is read from the error stream, so the caller still gets the
			// server's error body. That stream can be null, which the loop below treats as an
			// empty body.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops at the end of the stream, when read returns -1.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (HttpHostConnectException | ConnectTimeoutException | SocketTimeoutException e) {
			// Caught before the IOException clause because all three are IOException subtypes and
			// would otherwise end up as a null result.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the rethrows above.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
