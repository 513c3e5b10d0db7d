/*
 * Reacts to touches on an on-screen button: a short, debounced tap switches the radar view to
 * another product chosen from the product code currently requested on RadarMain. onTouch records
 * when each press starts and measures two things from that. The gap since the previous press is
 * used for debouncing, and the hold time decides whether a release counts as a tap. A hold longer
 * than the system long-press timeout is left to onLongClick. tap() maps the current code to a
 * product label, may first switch the renderer's displayed product, then loads the label at the
 * renderer's current loop frame.
 */
package com.BradaNex.OnScreenButtons;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.BradaNex.Radar.Full.RadarMain;

public class ZButtonListener implements ImageButton.OnTouchListener, ImageButton.OnLongClickListener {
    private RadarMain rm = null;
    private long longPressTime = 0;
    private ImageButton local;
    /**
     * Minimum time in milliseconds between the starts of two presses; a press that starts sooner
     * after the previous one is ignored.
     */
    private static final long debounceTime = 250;
    private boolean LONG_PRESS;
    private long latestActionDownTime  = 0;
    private long debounceDelta = 0;

    public ZButtonListener (RadarMain ctxt, ImageButton btn) {
        rm=ctxt;
        longPressTime = ViewConfiguration.getLongPressTimeout();
        local = btn;
    }

    public boolean onTouch (View view,MotionEvent event) {
        boolean accepted=false;
        // Every event first clears the highlight, and only ACTION_DOWN turns it back on. So the
        // button stays highlighted only until its next touch event of any kind.
        local.setBackgroundColor(OnScreenAttributes.bgoff);

        if (event.getAction()== MotionEvent.ACTION_DOWN) {
            // Measured from the previous press start, not from its release. For example, downs 200
            // ms apart give 200, which is below 250, so the second tap is dropped. On the very
            // first press latestActionDownTime is 0, so the gap is the whole uptime and the tap is
            // accepted.
            debounceDelta = SystemClock.uptimeMillis() - latestActionDownTime;
            latestActionDownTime = SystemClock.uptimeMillis();
            local.setBackgroundColor(OnScreenAttributes.bgon);
        }

        if (event.getAction()== MotionEvent.ACTION_UP) {
            long currenttime = SystemClock.uptimeMillis();

            // A hold longer than the long-press timeout ends handling here, and tap() is not
            // called for that release.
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

        // accepted can only become true on ACTION_UP, so tap() runs only on a release.
        if (!LONG_PRESS && accepted) {
            Log.d("DEBOUNCE","TAP");
            tap();
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }

    public boolean onLongClick (View view) {
        longpress();
        return false;
    }

    private void tap() {
        // Used when the requested code matches none of the codes below.
        String product = "Reflectivity Tilt 1";

        // Each known code maps to a fixed label. For example, 941 gives "Storm Rel. Mot. Tilt 2".
        if (rm.mRequestedProductCode == 940)
            product = "Storm Rel. Mot. Tilt 1";
        else if (rm.mRequestedProductCode == 941)
            product = "Storm Rel. Mot. Tilt 2";
        else if (rm.mRequestedProductCode == 942)
            product = "Storm Rel. Mot. Tilt 3";
        else if (rm.mRequestedProductCode == 943)
            product = "Storm Rel. Mot. Tilt 4";
        else if (rm.mRequestedProductCode == 990)
            product = "Reflectivity Tilt 1";
        else if (rm.mRequestedProductCode == 991)
            product = "Reflectivity Tilt 2";
        else if (rm.mRequestedProductCode == 992)
            product = "Reflectivity Tilt 3";
        else if (rm.mRequestedProductCode == 993)
            product = "Reflectivity Tilt 4";
        else if (rm.mRequestedProductCode == 1810)
            product = "Velocity Tilt 1";
        else if (rm.mRequestedProductCode == 1811)
            product = "Velocity Tilt 2";
        else if (rm.mRequestedProductCode == 1812)
            product = "Velocity Tilt 3";
        else if (rm.mRequestedProductCode == 1820)
            product = "Reflectivity Tilt 1";
        else if (rm.mRequestedProductCode == 1821)
            product = "Reflectivity Tilt 2";
        else if (rm.mRequestedProductCode == 1822)
            product = "Reflectivity Tilt 3";

        // Codes 90 and 37 are not in the chain above, so the label stays "Reflectivity Tilt 1".
        // The renderer is switched to 940 when mRadarType is 0, and to 1810 otherwise.
        if ((rm.mRequestedProductCode == 90) || (rm.mRequestedProductCode == 37)) {
            if (rm.mRadarType == 0) {
                rm.radarRenderer.HandleDisplayedProductChange(940);
            } else {
                rm.radarRenderer.HandleDisplayedProductChange(1810);
            }
        }

        rm.ProcessProduct(product, rm.radarRenderer.loopindex);

        // When the view is on a loop frame other than 0, the history is requested again for the
        // newly chosen product.
        if (rm.radarRenderer.loopindex != 0) {
            rm.RequestHistory();
        }

        rm.mGLView.requestRender();
        rm.sendShortToast("Loading "+product);
   }

    private void longpress() {
    }
}
