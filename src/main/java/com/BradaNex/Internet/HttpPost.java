package com.BradaNex.Internet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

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
		HttpURLConnection conn = null;
		try {
			byte[] form = ("username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("User-Agent", String.format(Locale.US, Constants.UserAgent));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(form);
			os.close();
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				new Logger(LOG_TAG).writeLog("Login server answered HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			String reply = body.toString("UTF-8");
			int end = reply.length();
			while (end > 0 && Character.isWhitespace(reply.charAt(end - 1))) {
				end--;
			}
			return reply.substring(0, end);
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
