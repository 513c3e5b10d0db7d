package com.BradaNex.SpotterNetwork;

import org.json.JSONObject;

import com.BradaNex.Internet.HttpPost;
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
		try {
			return HttpPost.send(reqUrl, method, "application/json; charset=UTF-8", "application/json", body.toString().getBytes("UTF-8"), true);
		} catch (Exception e) {
			new Logger(LOG_TAG).writeException(e);
			return null;
		}
	}
}
