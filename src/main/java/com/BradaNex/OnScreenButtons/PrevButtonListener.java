/*
 * Handles touches on the previous-frame button. Pressing highlights it; a short, debounced release
 * stops looping, steps the radar back one frame and restores the loop button's play icon. A
 * release held past the long-press timeout skips the step.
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

public class PrevButtonListener implements View.OnTouchListener, View.OnLongClickListener{
	private boolean LONG_PRESS;
	private RadarMain rm = null;
	private long longPressTime = 0;
	private long latestActionDownTime = 0;
	private static final long debounceTime = 250;
	private long debounceDelta = 0;
	private ImageButton local;

	public PrevButtonListener(RadarMain ctxt, ImageButton btn) {
		rm =ctxt;
		longPressTime = ViewConfiguration.getLongPressTimeout();
		local=btn;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean accepted = false;
		local.setBackgroundColor(OnScreenAttributes.bgoff);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Gap since the previous press. For two presses 180 ms apart the gap is 180, below the
			// 250 ms debounce, so the second tap is dropped; the first press measures from 0, so
			// it passes.
			debounceDelta = SystemClock.uptimeMillis()-latestActionDownTime;
			latestActionDownTime = SystemClock.uptimeMillis();
			local.setBackgroundColor(OnScreenAttributes.bgon);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			long currenttime = SystemClock.uptimeMillis();
			if (currenttime-latestActionDownTime > longPressTime) {
				LONG_PRESS = true;
				return false;
			} else {
				LONG_PRESS = false;
				if (debounceDelta < debounceTime) {
					accepted = false;
				} else {
					accepted = true;
				}
			}
		}
		if (!LONG_PRESS && accepted) {
			Log.d("DEBOUNCE","TAP");
			tap();
		}
		// Returning false lets the view's own touch handling run, and that handling is what fires
		// onLongClick.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longpress();
		return false;
	}

	private void tap() {
		rm.radarRenderer.setLooping(false, rm.layer);
		rm.radarRenderer.PrevFrame();
		rm.layer.setLoopButton(R.drawable.ic_play_circle_outline_white_36dp);
	}

	private void longpress(){
	}

}
