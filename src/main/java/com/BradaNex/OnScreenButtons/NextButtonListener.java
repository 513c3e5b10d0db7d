/*
 * Touch listener for the next-frame button: it highlights the button while pressed and, on an
 * accepted tap, stops looping and steps the renderer one frame forward. A tap counts only when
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

public class NextButtonListener implements View.OnTouchListener,View.OnLongClickListener {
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
	public NextButtonListener(RadarMain ctxt,ImageButton btn) {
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
        // Each event resets the highlight, and ACTION_DOWN sets it again, so it shows only while
        // the button is held.
        local.setBackgroundColor(OnScreenAttributes.bgoff);
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Measures from the previous press; with none yet the stored time is 0 and the tap is
			// accepted.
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
			// Presses under 250 ms apart are dropped, so rapid double taps advance only one frame.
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
		// Returning false leaves the event unconsumed, so long clicks still reach onLongClick.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longpress();
		return false;
	}

	private void tap () {
		// Looping is stopped before stepping so the frame does not move on by itself, and the loop
		// button then shows its play icon.
		rm.radarRenderer.setLooping(false,rm.layer);
		rm.radarRenderer.NextFrame();
		rm.layer.setLoopButton(R.drawable.ic_play_circle_outline_white_36dp);		
	}

	private void longpress () {
	}
}
