/*
 * Zooms the radar map out on a short, debounced tap of an on-screen button. onTouch records each
 * press start to debounce taps that begin within 250 ms of the previous press, and it forces a map
 * re-render on every release. Releases held past the system long-press timeout never zoom.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.RadarMain;

public class ZoomOutButtonListener implements ImageButton.OnTouchListener, ImageButton.OnLongClickListener {
    private RadarMain rm = null;
    private long longPressTime = 0;
    private ImageButton local;
    private static final long debounceTime = 250;
    private boolean LONG_PRESS;
    private long latestActionDownTime  = 0;
    private long debounceDelta = 0;

    public ZoomOutButtonListener (RadarMain ctxt, ImageButton btn) {
        rm=ctxt;
        longPressTime = ViewConfiguration.getLongPressTimeout();
        local = btn;
    }

    public boolean onTouch (View view,MotionEvent event) {
        boolean accepted=false;
        // Every event clears the highlight, and only ACTION_DOWN sets it again, so the button
        // shows bgon only until its next event.
        local.setBackgroundColor(OnScreenAttributes.bgoff);

        if (event.getAction()== MotionEvent.ACTION_DOWN) {
            // Gap between the starts of consecutive presses. The first press sees the whole
            // uptime, so it always passes the 250 ms check.
            debounceDelta = SystemClock.uptimeMillis() - latestActionDownTime;
            latestActionDownTime = SystemClock.uptimeMillis();
            local.setBackgroundColor(OnScreenAttributes.bgon);
        }

        if (event.getAction()== MotionEvent.ACTION_UP) {

            // Runs on every release, including long holds and debounced taps, before either check.
            rm.radarRenderer.forceMapReRender();
            long currenttime = SystemClock.uptimeMillis();

            // A hold longer than the long-press timeout returns here without zooming.
            if ((currenttime - latestActionDownTime) > longPressTime) {
                LONG_PRESS = true;
                return false;
            } else {
                LONG_PRESS = false;
            }

            if (debounceDelta < debounceTime) {
                accepted=false;
            } else {
                accepted=true;
            }

        }

        // accepted is only set on ACTION_UP, so a zoom happens once per accepted release.
        if (!LONG_PRESS && accepted) {
            Log.d("DEBOUNCE","TAP");
            tap();
        }
        return false;
    }

    public boolean onLongClick (View view) {
        longpress();
        return false;
    }

    private void tap() {
        rm.zoomOut();
    }

    private void longpress() {
    }

}
