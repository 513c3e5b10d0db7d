/*
 * Builds a JSON report from an Android Location, posts it through HttpHandler on a new thread,
 * then turns the reply into a one-line notice. A reply counts as accepted only when its "success"
 * field is true. A missing reply, a refusal and an unparsable reply each give their own notice,
 * which is logged and passed to whichever listener is set when the reply arrives.
 */
package com.BradaNex.SpotterNetwork;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.BradaNex.Radar.Full.Logger;

/**
 * Reports the user's own position to SpotterNetwork. SendPosition returns at once: true when nothing
 * was sent (no position yet, so try again soon), false when the report went out on its own thread.
 * The outcome reaches the user through the OnSnTransmitListener.
 */
public class SpotterNetworkPositionReport {

	private static final String mLogTag = SpotterNetworkPositionReport.class.getSimpleName();
	private static final String url = "https://www.spotternetwork.org/positions/update";
	private OnSnTransmitListener mListener;

	public interface OnSnTransmitListener {
		void sendToast(String notice);
	}

	public SpotterNetworkPositionReport(Context ctx) {
	}

	public void setOnSnTransmitListener(OnSnTransmitListener l) {
		mListener = l;
	}

	public boolean SendPosition(String key, Location loc) {
		// A 0,0 fix counts as no position, so a Location that was created but never filled in is
		// not reported.
		if (key == null || loc == null || (loc.getLatitude() == 0 && loc.getLongitude() == 0)) {
			new Logger(mLogTag).writeLog("SpotterNetwork report skipped: no position");
			return true;
		}
		final JSONObject report = new JSONObject();
		try {
			// Locale.US keeps the digits ASCII whatever the device language, and the UTC zone
			// makes the text independent of the phone's own time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			report.put("id", key);
			// A location without a fix time (0) is stamped with the current time instead.
			report.put("report_at", sdf.format(new Date(loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis())));
			report.put("lat", loc.getLatitude());
			report.put("lon", loc.getLongitude());
			report.put("elev", Math.round(loc.getAltitude()));
			// Speed arrives in metres per second: 10 m/s times 2.23694 is 22.37, sent as 22 mph.
			report.put("mph", Math.round(loc.getSpeed() * 2.23694));
			report.put("dir", Math.round(loc.getBearing()));
			report.put("active", 1);
			report.put("gps", LocationManager.GPS_PROVIDER.equals(loc.getProvider()) ? 1 : 0);
		} catch (Exception e) {
			new Logger(mLogTag).writeException(e);
			return true;
		}
		new Thread(new Runnable() {
			public void run() {
				String reply = new HttpHandler().makeServiceCall(url, report, "POST");
				String notice;
				if (reply == null) {
					notice = "SpotterNetwork: position report could not be sent";
				} else {
					try {
						JSONObject c = new JSONObject(reply);
						if (c.getBoolean("success")) {
							notice = "SpotterNetwork: position reported";
						} else {
							notice = "SpotterNetwork: position report refused: " + c.optString("errors");
						}
					} catch (Exception e) {
						new Logger(mLogTag).writeException(e);
						notice = "SpotterNetwork: unexpected reply to the position report";
					}
				}
				new Logger(mLogTag).writeLog(notice);
				if (mListener != null) {
					mListener.sendToast(notice);
				}
			}
		}).start();
		return false;
	}
}
