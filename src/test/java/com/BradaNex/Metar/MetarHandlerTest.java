package com.BradaNex.Metar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Looper;

import com.BradaNex.Radar.Full.RadarMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The long-press "WX Ob" job: MetarHandler downloads the stations around a point from the stand-in,
 * picks the nearest and shows its report decoded by MetarParser in RadarMain's alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MetarHandlerTest {

	@Test
	public void nearestObservationIsDecodedIntoTheAlert() throws Exception {
		StandInServer.start();
		RadarMain rm = Robolectric.buildActivity(RadarMain.class).get();
		Location here = new Location("");
		here.setLatitude(35.40);
		here.setLongitude(-97.60);

		new MetarHandler(rm, rm).getClosest(null, here);
		AlertDialog alert = null;
		for (int i = 0; i < 300 && alert == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			alert = ShadowAlertDialog.getLatestAlertDialog();
		}

		assertNotNull("alert shown", alert);
		ShadowAlertDialog shown = shadowOf(alert);
		assertEquals("KSTA", shown.getTitle().toString());
		String text = shown.getMessage().toString();
		// the remark's tenths (29.4 C, 18.3 C) win over the whole degrees of the body
		assertTrue(text, text.contains("Temp:  85F  (29C)"));
		assertTrue(text, text.contains("Dewpt: 65F  (18C)"));
		assertTrue(text, text.contains("Wind:  S @ 12 GUSTS TO 22 KT"));
		assertTrue(text, text.contains("Pres: 29.92 inHg (1013.2) hPa"));
		assertTrue(text, text.contains("MSLP:  1013.2 mB"));
		assertTrue(text, text.contains("Light Thunderstorm Rain Mist"));
		assertTrue(text, !text.contains("NOT A CURRENT OBSERVATION"));
	}
}
