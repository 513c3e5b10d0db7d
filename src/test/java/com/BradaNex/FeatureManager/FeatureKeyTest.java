package com.BradaNex.FeatureManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.BradaNex.Radar.Full.RadarMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored feature key (Encrypt through AddonFeatureManager and FeatureMaster): a key holds only
 * on the device it was stored for; none, another device's, a revoked one ("") and a plain value are
 * refused, and none of them throws. The key stored here lives only in this test's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureKeyTest {

	@Test
	public void keyHoldsOnlyForItsOwnDevice() {
		RadarMain rm = Robolectric.buildActivity(RadarMain.class).get();
		rm.uniqueID = "3f1c2a9e-device-a";
		AddonFeatureManager am = new AddonFeatureManager();
		FeatureMaster master = new FeatureMaster(rm);

		master.CheckFeatureStatus(rm);
		assertFalse("no key stored", master.ADSB_MASTER);

		am.GenerateFeatureKey("ADSB", "77d0b4e1-device-b", rm);
		master.CheckFeatureStatus(rm);
		assertFalse("key of another device", master.ADSB_MASTER);

		am.GenerateFeatureKey("ADSB", rm.uniqueID, rm);
		master.CheckFeatureStatus(rm);
		assertTrue("key of this device", master.ADSB_MASTER);

		am.RemoveFeaturePrivilege("ADSB", rm);
		master.CheckFeatureStatus(rm);
		assertFalse("revoked", master.ADSB_MASTER);

		rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE).edit().putString("ADSB", "ADSB").commit();
		assertFalse("plain text value", am.isFeatureAuthorized("ADSB", rm));
	}
}
