/*
 * Reads the capture's details from a Bundle and skips the upload when the picture file is absent.
 * Otherwise it hands an Ion multipart POST to the library, which runs it without blocking the
 * caller. The completion callback judges success from the exception and the HTTP status alone, and
 * the reply body is not examined.
 */
package com.zentero.augmentedreality;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Logger;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

/**
 * Shares an augmented-reality picture: a multipart POST of the JPEG ("image") with the position,
 * heading, pitch, roll, time and device id of the capture, and the contact text only when the user
 * chose to share it. It returns at once; the outcome is logged and shown as a toast.
 */
public class UploadToWeb {

	private static final String LOG_TAG = UploadToWeb.class.getSimpleName();
	private static final String url = "http://upload.radarapp.example/ar/upload.php";
	private Context mContext;

	public UploadToWeb(Context context) {
		mContext = context;
	}

	public void sendToWeb(Bundle info) {
		String filename = info.getString("filename");
		File picture = filename == null ? null : new File(filename);
		if (picture == null || !picture.exists()) {
			new Logger(LOG_TAG).writeLog("AR upload skipped, no picture at " + filename);
			return;
		}
		// A contact part is sent in every upload, possibly empty; it carries mContactInfo only
		// when mShareContactInfo is true.
		String contact = info.getBoolean("mShareContactInfo", false) ? info.getString("mContactInfo", "") : "";
		// Locale.US formatting keeps a decimal point in the numbers whatever the device language,
		// and a missing float key reads as 0, sent as lat 0.00000.
		Ion.with(mContext.getApplicationContext())
			.load("POST", url)
			.setMultipartParameter("uniqueID", info.getString("PREF_UNIQUE_ID", ""))
			.setMultipartParameter("lat", String.format(Locale.US, "%.5f", info.getFloat("lat")))
			.setMultipartParameter("lon", String.format(Locale.US, "%.5f", info.getFloat("lon")))
			.setMultipartParameter("alt", String.format(Locale.US, "%.1f", info.getFloat("alt")))
			.setMultipartParameter("hdg", String.format(Locale.US, "%.1f", info.getFloat("hdg")))
			.setMultipartParameter("pitch", String.format(Locale.US, "%.1f", info.getFloat("pitch")))
			.setMultipartParameter("roll", String.format(Locale.US, "%.1f", info.getFloat("roll")))
			.setMultipartParameter("epochtime", String.valueOf(info.getLong("epochtime")))
			.setMultipartParameter("contact", contact)
			.setMultipartFile("image", "image/jpeg", picture)
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception e, Response<String> result) {
					// -1 stands for no HTTP status: a failure before any response, or a response
					// without headers.
					int code = (result != null && result.getHeaders() != null) ? result.getHeaders().code() : -1;
					// Success needs both no exception and a 2xx status, so a 404 that carries a
					// body still counts as a failure.
					boolean ok = e == null && code >= 200 && code < 300;
					if (ok) {
						new Logger(LOG_TAG).writeLog("AR picture shared");
					} else if (e != null) {
						new Logger(LOG_TAG).writeException(e);
					} else {
						Log.w(LOG_TAG, "AR upload refused" + (code >= 0 ? ", HTTP " + code : ""));
					}
					Toast.makeText(mContext, ok ? "Picture shared" : "Picture could not be shared", Toast.LENGTH_SHORT).show();
				}
			});
	}
}
