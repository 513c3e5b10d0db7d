package com.BradaNex.ADSB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.PreferencesFromXml;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Overlays.BackgroundDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;

import standin.StandInGL;
import standin.StartApp;

/**
 * The ADSB overlay from the app's start: with no stored key it stays off although its setting is on,
 * and Settings hides it and the premium features. Behind the key (switched on here by the test alone)
 * the renderer's ADSB gets the stand-in feed through the background download and draws a tag for each
 * aircraft near the radar through the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsbTest {

	/** ADSB tags in the calls: glDrawTexiOES of one of the ADSB's tag textures. */
	private static int tags(StandInGL gl, ADSB adsb) throws Exception {
		Field f = ADSB.class.getDeclaredField("textures");
		f.setAccessible(true);
		int[] textures = (int[]) f.get(adsb);
		int n = 0;
		for (StandInGL.Call c : gl.calls("glDrawTexiOES"))
			for (int t : textures)
				if (t != 0 && c.texture == t) n++;
		return n;
	}

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void adsbStaysLockedWithoutAKeyAndIsDrawnOnlyBehindIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE)
				.edit().putBoolean("adsb", true).commit();
		RadarMain rm = StartApp.startToRadarMain();
		StandInGL gl = StartApp.surface(rm);
		assertTrue(StartApp.drawUntilRadar(rm, gl, 60));
		ADSB adsb = rm.radarRenderer.adsb;
		assertFalse(rm.adsb_enable);
		assertFalse(adsb.FEATURE_ENABLED);

		shadowOf(rm).clickMenuItem(R.id.preferences);
		ShadowActivity.IntentForResult toSettings = shadowOf(rm).getNextStartedActivityForResult();
		PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class, toSettings.intent).setup().get();
		assertNull(settings.findPreference("adsb"));
		assertNull(settings.findPreference("premium"));

		for (int i = 0; i < 110; i++) {   // longer than the ADSB download interval
			StartApp.frame(rm, gl);
			Thread.sleep(100);
		}
		assertFalse("the feed was fetched", new File(Constants.appPath + "tmp/adsb.txt").exists());
		assertTrue(adsb.adsbList.isEmpty());

		// behind the key: what a stored key would switch on. One download (the interval is set long),
		// and frames only once its thread has parsed the feed: a parse on that thread while a frame
		// builds the tag textures can leave ADSB drawing nothing.
		rm.adsb_enable = true;
		BackgroundDataManager bdm = rm.radarRenderer.bdm;
		bdm.SetAdsbUpdateInterval(3600);
		bdm.SetAdsbPlotEnabled(true);
		Field busy = BackgroundDataManager.class.getDeclaredField("ADSB_BUSY");
		busy.setAccessible(true);
		for (int i = 0; i < 300 && (adsb.adsbList.size() != 3 || busy.getBoolean(bdm)); i++) {
			StartApp.idle();
			Thread.sleep(100);
		}
		int tags = 0;
		for (int i = 0; i < 50 && tags != 3; i++) {
			gl.calls.clear();
			StartApp.frame(rm, gl);
			tags = tags(gl, adsb);
		}
		assertEquals("a tag for each aircraft near the radar", 3, tags);
	}
}
