/*
 * Drives RadarMain through its EVAPS purchase states against a billing object the test chooses.
 * The start helper turns the EVAPS setting on, launches the app through StartApp with that billing
 * object and waits until the product list has been read. evapsInService then reads the running
 * service's own options by reflection, and the prefs helper reads the same preferences file the
 * app writes its key to. StartApp.stop runs after each test so the next one starts fresh.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ListView;

import com.BradaNex.Dialogs.WebviewInquiry;
import com.BradaNex.NexradDecode.RadarOptions;
import com.BradaNex.Radar.Full.PreferencesFromXml;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.RadarEngine.RadarAcquisitionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import standin.BillingStandIn;
import standin.StartApp;

/**
 * The EVAPS purchase from the app's start, with the store's billing answered by the stand-in: unpaid,
 * EVAPS stays off in the service, Settings > Purchases lists it as not purchased and a tap on it
 * brings up the purchase prompt; a store answer that a test makes paid turns it on in the service.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * Preferences file the test writes enable_evaps to and reads the evaps key from.
	 */
	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";
	/**
	 * Action of the broadcast the test waits for after a purchase is chosen; the app's receiver
	 * for it shows the purchase prompt.
	 */
	private static final String BUY = "com.BradaNex.Radar.Full.RadarMain.BUY";

	/** The store's answer once the test sets paid: EVAPS bought (test-only, not a stand-in of the app's host). */
	static class PaidLater extends BillingStandIn {
		/**
		 * Volatile so the test thread's write is visible to whichever thread runs the app's
		 * billing calls.
		 */
		volatile boolean paid;

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Starts from the base reply so RESPONSE_CODE is kept; when paid, the three lists are
			// replaced by one-entry lists of equal length so index 0 lines up across item, data
			// and signature.
			Bundle reply = super.getPurchases(apiVersion, packageName, type, continuationToken);
			if (paid) {
				reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("evaps")));
				reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
						"{\"productId\":\"evaps\",\"purchaseTime\":1765000000000,\"purchaseState\":0,\"developerPayload\":\"\"}")));
				reply.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>(Arrays.asList("")));
			}
			return reply;
		}
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The app started with the EVAPS setting on, after the store's products were read. */
	private RadarMain start(BillingStandIn billing) throws Exception {
		// commit writes synchronously, so the setting is in place before the app starts and reads
		// it.
		prefs().edit().putBoolean("enable_evaps", true).commit();
		RadarMain rm = StartApp.startToRadarMain(billing);
		// Polls at most 100 rounds of looper idling plus 100 ms, about 10 s, because the flag is
		// set only after both main-looper work and elapsed time.
		for (int i = 0; i < 100 && !rm.getIaf().EVAPS.featureFoundInAvailableList; i++) {
			StartApp.idle();
			Thread.sleep(100);
		}
		assertTrue("the store's products were not read", rm.getIaf().EVAPS.featureFoundInAvailableList);
		// A further pause and idle let the steps that follow the product read finish before the
		// caller checks state.
		Thread.sleep(300);
		StartApp.idle();
		return rm;
	}

	private static boolean evapsInService() throws Exception {
		// Reads the service's private mRo options; getDeclaredField throws if the field is absent,
		// failing the test.
		Field ro = RadarAcquisitionService.class.getDeclaredField("mRo");
		ro.setAccessible(true);
		return ((RadarOptions) ro.get(StartApp.service())).evaps;
	}

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void unpaidEvapsStaysOffAndSettingsOfferIt() throws Exception {
		RadarMain rm = start(new BillingStandIn());
		assertFalse(rm.getIaf().EVAPS.featureActive);
		assertFalse("EVAPS on in the service", evapsInService());
		assertNull(prefs().getString("evaps", null));

		// The menu starts settings for a result; Robolectric only records the intent, so the test
		// builds each next activity from it.
		shadowOf(rm).clickMenuItem(R.id.preferences);
		ShadowActivity.IntentForResult toSettings = shadowOf(rm).getNextStartedActivityForResult();
		PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class, toSettings.intent).setup().get();
		Preference purchases = settings.findPreference("menu_inapppurchase");
		// Calls the listener directly, as a tap on the Purchases entry would.
		purchases.getOnPreferenceClickListener().onPreferenceClick(purchases);
		ShadowActivity.IntentForResult toStatus = shadowOf(settings).getNextStartedActivityForResult();
		InAppStatus status = Robolectric.buildActivity(InAppStatus.class, toStatus.intent).setup().get();
		StartApp.idle();
		ListView list = status.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// "$1.99" comes from BillingStandIn's 1990000 micros divided by 1000000 and formatted to
		// two decimals.
		assertEquals("EVAPS ($1.99)  Not purchased - Tap to learn more", list.getAdapter().getItem(0));

		// A phone hands a registered receiver the context it was registered with (RadarMain); Robolectric
		// hands it the sender's. So the host takes the app's purchase receiver and delivers to it itself.
		Application app = RuntimeEnvironment.getApplication();
		// get(0) takes the first receiver registered for BUY; unregistering it keeps Robolectric
		// from delivering the broadcast to it with the wrong context.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(BUY)).get(0);
		rm.unregisterReceiver(receiver);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(status.isFinishing());
		// Hands InAppStatus's result to settings as its activity result, which makes settings
		// finish.
		shadowOf(settings).receiveResult(toStatus.intent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
		assertTrue("settings close for the purchase", settings.isFinishing());

		Intent sent = null;
		// Polls up to 60 times 100 ms for the BUY broadcast, keeping the last one seen.
		for (int i = 0; i < 60 && sent == null; i++) {
			Thread.sleep(100);
			for (Intent b : shadowOf(app).getBroadcastIntents())
				if (BUY.equals(b.getAction())) sent = b;
		}
		assertNotNull("no purchase broadcast", sent);
		rm.registerReceiver(receiver, new IntentFilter(BUY));
		// Delivers with RadarMain as the context, as a phone would.
		receiver.onReceive(rm, sent);
		StartApp.idle();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue("no purchase prompt", offer instanceof WebviewInquiry && offer.isShowing());
		Button yes = (Button) offer.findViewById(R.id.webviewinquiry_ok);
		assertEquals("Add EVAPS $1.99 \n(One Time)", yes.getText().toString());
		// BillingStandIn's getBuyIntent answers BILLING_UNAVAILABLE, so the tap buys nothing and
		// the checks below expect EVAPS to stay off.
		yes.performClick();
		StartApp.idle();
		assertFalse(rm.getIaf().EVAPS.featureActive);
		assertFalse(evapsInService());
		assertNull("a key was stored", prefs().getString("evaps", null));
	}

	@Test
	public void aPaidStoreAnswerTurnsEvapsOnInTheService() throws Exception {
		PaidLater billing = new PaidLater();
		RadarMain rm = start(billing);
		assertFalse(evapsInService());

		// Set only after start, so the purchases read during start found nothing.
		billing.paid = true;
		// The assertions expect the app to read purchases again on this broadcast and find the
		// evaps entry.
		rm.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		StartApp.idle();
		assertTrue(rm.getIaf().EVAPS.featureActive);
		assertTrue("EVAPS off in the service", evapsInService());
	}
}
