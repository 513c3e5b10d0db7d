package com.BradaNex.SpotterNetwork;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;

/**
 * Sends a JSON body to a SpotterNetwork service and returns the reply body, also for an error status
 * (its JSON tells the reason), or null when no reply was received.
 */
public class HttpHandler {

	private static final String LOG_TAG = HttpHandler.class.getSimpleName();

	public HttpHandler() {
	}

	public String makeServiceCall(String reqUrl, JSONObject body, String method) {
		HttpURLConnection conn = null;
		try {
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(reqUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("User-Agent", String.format(Locale.US, Constants.UserAgent));
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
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
