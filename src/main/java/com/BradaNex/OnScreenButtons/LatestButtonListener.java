/*
 * Touch listener for the latest-frame button: it highlights the button while pressed and, on an
 * accepted tap, stops looping and jumps the renderer to its latest frame. A tap counts only when
 * released before the long-press timeout and pressed at least 250 ms after the previous press.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

public class LatestButtonListener implements View.OnTouchListener,View.OnLongClickListener {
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
	public LatestButtonListener(RadarMain ctxt,ImageButton btn) {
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
        // Any event but ACTION_DOWN clears the highlight, so it shows only while the finger stays
        // down.
        local.setBackgroundColor(OnScreenAttributes.bgoff);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Time since the previous press; with no earlier press the stored time is 0 and the
			// tap passes.
			debounceDelta = (SystemClock.uptimeMillis() - latestActionDownTime);
			latestActionDownTime = (SystemClock.uptimeMillis());
            local.setBackgroundColor(OnScreenAttributes.bgon);
		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			long currenttime = SystemClock.uptimeMillis();
			if ((currenttime - latestActionDownTime) > longPressTime) {
				LONG_PRESS = true;
				return false;
			}
			LONG_PRESS = false;
			// A press 100 ms after the previous one gives delta 100 < 250, so that release is
			// ignored.
			if (debounceDelta < debounceTime) {
				accepted = false;
			} else {
				accepted = true;
			}
		}


		// accepted can only become true on ACTION_UP, so tap runs at most once per release.
		if (!LONG_PRESS && accepted) {
			Log.d("DEBOUNCE","TAP");
			tap();
		} 
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longpress();
		return false;
	}

	private void tap () {
		// Looping is stopped before the jump, and the loop button is switched to its play icon to
		// match.
		rm.radarRenderer.setLooping(false,rm.layer);
		rm.radarRenderer.LatestFrame();
		rm.layer.setLoopButton(R.drawable.ic_play_circle_outline_white_36dp);
	}

	private void longpress () {
	}

}
