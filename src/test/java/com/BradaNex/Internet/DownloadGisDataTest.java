package com.BradaNex.Internet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BradaNex.Radar.Full.RadarMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import standin.StandInServer;
import standin.StartApp;

/**
 * The per-site map download for a site the map server does not know: the road archive fails, and the
 * listener is still told the download ended, with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadGisDataTest {

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void failedRoadDownloadReportsAnError() throws Exception {
		StandInServer.start();
		StartApp.registerService();
		RadarMain rm = StartApp.radarMain();
		rm.mCurrentSelectedRadar = "kxyz";
		rm.mRadarType = 10;   // no terrain for this type
		final List<Boolean> ends = new ArrayList<Boolean>();
		DownloadGisData dgd = new DownloadGisData(rm, new ProgressBar(rm), new TextView(rm), new Semaphore(1));
		dgd.setGisDownloadListener(new DownloadGisData.OnGisDownloadListener() {
			@Override
			public void updateData(double progress, Semaphore progSemaphore) {
			}

			@Override
			public void gisDownloadComplete(boolean error) {
				ends.add(error);
			}
		});
		dgd.acquireGisFiles();
		for (int i = 0; i < 300 && ends.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, ends.size());
		assertEquals(Boolean.TRUE, ends.get(0));
	}
}
