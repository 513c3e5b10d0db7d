/*
 * Touch listener for the home button: it highlights the button while pressed and calls rm.goHome
 * on a short tap. A tap counts only when it ends before the system long-press timeout and its
 * press began at least 250 ms after the previous press.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.RadarMain;

public class HomeButtonListener implements View.OnTouchListener,View.OnLongClickListener {
	// Constants
	private static final long debounceTime = 250L;

	// Variables
	private boolean LONG_PRESS;

	private RadarMain rm=null;
	private long longPressTime=0L;
	private long latestActionDownTime=0L;
	private long debounceDelta = 0L;
	private ImageButton local;


	/**
	 * Create instance of the listener
	 * @param ctxt
	 * @param btn 
	 */
	public HomeButtonListener(RadarMain ctxt, ImageButton btn) {
		rm=ctxt;
		longPressTime= ViewConfiguration.getLongPressTimeout();
		local = btn;
	}

	/**
	 *  Handles button touches with debounce and long-press detection
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean accepted = false;
        // Every event first resets the background, so only ACTION_DOWN leaves the button
        // highlighted; a following move or release clears it.
        local.setBackgroundColor(OnScreenAttributes.bgoff);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Gap since the previous press; on the first press the stored time is 0, so the gap is
			// the full uptime and the tap is accepted.
			debounceDelta = (SystemClock.uptimeMillis() - latestActionDownTime);
			latestActionDownTime = (SystemClock.uptimeMillis());
            local.setBackgroundColor(OnScreenAttributes.bgon);
		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			// The map is re-rendered on every release, long presses included, because this call
			// comes before the timing check.
			rm.radarRenderer.forceMapReRender();
			long currenttime = SystemClock.uptimeMillis();
			if ((currenttime - latestActionDownTime) > longPressTime) {
				LONG_PRESS = true;
				return false;
			}
			LONG_PRESS = false;
			// Presses closer together than 250 ms are dropped: presses at 1000 ms and 1100 ms give
			// a delta of 100, so the second release does nothing.
			if (debounceDelta < debounceTime) {
				accepted = false;
			} else {
				accepted = true;
			}
		}

		if (!LONG_PRESS && accepted) {
			Log.d("DEBOUNCE","TAP");
			tap();
		} 
		// Returns false so the event is not consumed and the view can still report a long click.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longpress();
		return false;
	}

	private void tap () {
		rm.goHome();
	}

	private void longpress () {
	}

}
