package com.BradaNex.Internet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;

/**
 * Posts a data provider login (form fields username and password) and returns the reply body with
 * its trailing white space removed, or null when no reply was received.
 */
public class HttpPost {

	private static final String LOG_TAG = HttpPost.class.getSimpleName();

	public HttpPost() {
	}

	public String tryLogin(String url, String username, String password) {
		try {
			byte[] form = ("username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");
			String reply = send(url, "POST", "application/x-www-form-urlencoded", null, form, false);
			if (reply == null) {
				return null;
			}
			int end = reply.length();
			while (end > 0 && Character.isWhitespace(reply.charAt(end - 1))) {
				end--;
			}
			return reply.substring(0, end);
		} catch (Exception e) {
			new Logger(LOG_TAG).writeException(e);
			return null;
		}
	}

	/**
	 * Sends body with the method and content type given and returns the reply body; the body of an
	 * error status (400 and up) only when errorBody is set. Null when no such reply was received.
	 */
	public static String send(String url, String method, String contentType, String accept, byte[] body, boolean errorBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("User-Agent", Constants.UserAgent);
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", contentType);
			if (accept != null) {
				conn.setRequestProperty("Accept", accept);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : errorBody ? conn.getErrorStream() : null;
			if (in == null) {
				new Logger(LOG_TAG).writeLog("No reply body, HTTP " + code);
				return null;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			new Logger(LOG_TAG).writeException(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
