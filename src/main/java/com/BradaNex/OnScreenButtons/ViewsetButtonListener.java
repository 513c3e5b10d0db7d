/*
 * Handles touches on the layer button. A short, debounced release moves the renderer to the next
 * view set and shows or hides the zoom, radar control and home buttons to match. A long press
 * calls RadarMain's LaunchLayerSelectionBox instead. Press highlighting, debounce and long-press
 * timing follow the same rules as PrevButtonListener.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.RadarMain;

public class ViewsetButtonListener implements View.OnTouchListener, View.OnLongClickListener{
	private boolean LONG_PRESS;
	private RadarMain rm = null;
	private long longPressTime = 0;
	private long latestActionDownTime = 0;
	private static final long debounceTime = 250;
	private long debounceDelta = 0;

	private ImageButton local;

	public ViewsetButtonListener(RadarMain ctxt, ImageButton btn) {
		rm =ctxt;
		longPressTime = ViewConfiguration.getLongPressTimeout();
		local=btn;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean accepted = false;
		local.setBackgroundColor(OnScreenAttributes.bgoff);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			debounceDelta = SystemClock.uptimeMillis()-latestActionDownTime;
			latestActionDownTime = SystemClock.uptimeMillis();
			local.setBackgroundColor(OnScreenAttributes.bgon);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			long currenttime = SystemClock.uptimeMillis();
			// A release held longer than the system long-press timeout counts as a long press and
			// never taps; onLongClick deals with that case.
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
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		LONG_PRESS=true;
		longpress();
		return false;
	}

	
	private void tap() {
		// cycle through the four view sets
		rm.radarRenderer.viewSet++;		
		if (rm.radarRenderer.viewSet > 3)	{
			rm.radarRenderer.viewSet = 0;
		}
		// Rows 31, 30 and 43 of displayArray hold one flag per view set for these button groups.
		// For example, viewSet 2 reads column 2 of each row.
		rm.layer.setZoomButtonState(rm.radarRenderer.displayArray[31][rm.radarRenderer.viewSet]);
		rm.layer.setRadarControlButtonState(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
		rm.layer.setHomeButtonState(rm.radarRenderer.displayArray[43][rm.radarRenderer.viewSet]);
		
		// Redraws the GL view and refreshes the labels so the new view set shows.
		rm.mGLView.requestRender();
		rm.radarRenderer.ForceUpdateLabels();
	}

	private void longpress(){
		rm.LaunchLayerSelectionBox();
	}

	
}
