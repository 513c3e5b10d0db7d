package com.BradaNex.FeatureManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Radar.Full.PreferencesFromXml;
import com.BradaNex.Radar.Full.RadarMain;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInGL;
import standin.StartApp;

/**
 * The checks of FeatureManager: a stored ADSB key that is not this device's (none, another device's,
 * a revoked one "", a plain value) is refused by FeatureMaster and by the settings screen, which then
 * hides the ADSB and premium preferences; a start checks the licence, which the licence stand-in cannot
 * grant, shows the RETRY texts and goes on to the radar; and the licence replies FeatureMaster receives are shown as
 * their texts, a refusal other than RETRY opening the store page and ending the app. No key of this
 * device is made here.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureKeyTest {

	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";

	private static void assertSettingsLocked(String why) {
		PreferencesFromXml screen = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		assertNull(why + ": adsb shown", screen.findPreference("adsb"));
		assertNull(why + ": premium shown", screen.findPreference("premium"));
	}

	@Test
	public void storedKeysNotMadeForThisDeviceAreRefused() {
		RadarMain rm = Robolectric.buildActivity(RadarMain.class).get();
		rm.uniqueID = "3f1c2a9e-device-a";
		SharedPreferences prefs = rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putString("PREF_UNIQUE_ID", rm.uniqueID).commit();
		AddonFeatureManager am = new AddonFeatureManager();
		FeatureMaster master = new FeatureMaster(rm);

		master.CheckFeatureStatus(rm);
		assertFalse("no key stored", master.ADSB_MASTER);
		assertSettingsLocked("no key stored");

		am.GenerateFeatureKey("ADSB", "77d0b4e1-device-b", rm);
		master.CheckFeatureStatus(rm);
		assertFalse("key of another device", master.ADSB_MASTER);
		assertSettingsLocked("key of another device");

		am.RemoveFeaturePrivilege("ADSB", rm);
		assertEquals("", prefs.getString("ADSB", null));
		master.CheckFeatureStatus(rm);
		assertFalse("revoked", master.ADSB_MASTER);
		assertSettingsLocked("revoked");

		prefs.edit().putString("ADSB", "ADSB").commit();
		assertFalse("plain text value", am.isFeatureAuthorized("ADSB", rm));
	}

	@Test
	public void aStartChecksTheLicenceAndGoesOnToTheRadarAfterRetry() throws Exception {
		RadarMain rm = StartApp.startToRadarMain();
		try {
			StandInGL gl = StartApp.surface(rm);
			assertTrue(StartApp.drawUntilRadar(rm, gl, 60));
			for (String t : new String[] { "DisAllow", "Retry", "License Not verified Please retry" })
				assertTrue(t, ShadowToast.showedToast(t));
			assertFalse(ShadowToast.showedToast("Allow"));
			assertFalse(rm.isFinishing());
		} finally {
			StartApp.stop();
		}
	}

	@Test
	public void licenceRepliesAreShownAsTextsAndARefusalEndsTheApp() {
		RadarMain rm = Robolectric.buildActivity(RadarMain.class).get();
		FeatureMaster master = new FeatureMaster(rm);

		master.applicationError(3);
		master.applicationError(7);
		shadowOf(Looper.getMainLooper()).idle();
		for (String t : new String[] { "License Check Error Code 3", "ERROR NOT MARKET MANAGED", "Not Found 7" })
			assertTrue(t, ShadowToast.showedToast(t));
		assertFalse(rm.isFinishing());
		assertNull(shadowOf(rm).getNextStartedActivity());

		master.dontAllow(Policy.NOT_LICENSED);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Not Licensed"));
		Intent store = shadowOf(rm).getNextStartedActivity();
		assertEquals(PYKL3WebView.class.getName(), store.getComponent().getClassName());
		assertEquals("https://play.google.com/store/apps/details?id=com.BradaNex.Radar.Full", store.getStringExtra(PYKL3WebView.EXTRA_URL));
		assertTrue("a refusal ends the app", rm.isFinishing());

		int shown = ShadowToast.shownToastCount();
		master.dontAllow(Policy.NOT_LICENSED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nothing more once ending", shown, ShadowToast.shownToastCount());
	}
}
