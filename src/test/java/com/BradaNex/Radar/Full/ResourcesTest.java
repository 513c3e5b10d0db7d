package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.BradaNex.Dialogs.Toaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The short toast RadarMain shows (Toaster): its layout, text view and fade animations come from
 * res/; it shows the text at the top of the screen and dismisses itself after its duration.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void toasterShowsItsTextAndGoesAway() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Toaster toaster = new Toaster(activity, "KTLX selected", 1000);

		Dialog shown = ShadowDialog.getLatestDialog();
		assertSame(toaster, shown);
		assertTrue(toaster.isShowing());
		TextView text = (TextView) toaster.findViewById(R.id.toast_text);
		assertEquals("KTLX selected", text.getText().toString());
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toaster.getWindow().getAttributes().gravity);

		// Still up before its time; then the exit task fades it out on a worker and dismisses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(toaster.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < 1000 && toaster.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(toaster.isShowing());
	}
}
