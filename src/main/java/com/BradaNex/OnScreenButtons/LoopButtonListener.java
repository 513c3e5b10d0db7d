/*
 * Touch listener for the loop button: it highlights the button while pressed and, on an accepted
 * tap, flips the renderer between looping and stopped. A tap counts only when released before the
 * long-press timeout and at least 250 ms after the previous press began.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.RadarMain;

public class LoopButtonListener implements View.OnTouchListener,View.OnLongClickListener {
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
	 */
	public LoopButtonListener(RadarMain ctxt,ImageButton btn) {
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
        // Non-DOWN events clear the highlight, so it lasts only while the button is held.
        local.setBackgroundColor(OnScreenAttributes.bgoff);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Interval between this press and the last; on the first press the stored time is 0,
			// so it always exceeds 250 ms.
			debounceDelta = (SystemClock.uptimeMillis() - latestActionDownTime);
			latestActionDownTime = (SystemClock.uptimeMillis());
            local.setBackgroundColor(OnScreenAttributes.bgon);
		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			long currenttime = SystemClock.uptimeMillis();
			// A hold longer than the system long-press timeout is treated as a long press and
			// never toggles.
			if ((currenttime - latestActionDownTime) > longPressTime) {
				LONG_PRESS = true;
				return false;
			}
			LONG_PRESS = false;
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
		// Not consuming the event lets onLongClick still fire.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longpress();
		return false;
	}

	private void tap () {
		// The new state is the inverse of the current one, so two accepted taps return looping to
		// where it started.
		rm.radarRenderer.setLooping(!rm.radarRenderer.isLooping(),rm.layer);
	}

	private void longpress () {
		//do nothing
	}
}
