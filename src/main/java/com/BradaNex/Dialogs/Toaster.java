/*
 * Shows a short message in a title-less popup at the top centre of the screen, fading in at once
 * and fading out after a set delay. The three-argument constructor builds and shows the dialog
 * itself, then posts a delayed task that starts the Exit AsyncTask. Exit begins the fade-out
 * animation, waits 100 ms on a pool thread and then dismisses on the UI thread, logging any
 * dismissal error.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;

/**
 * A popup window that shows a custom text message and exits
 */
public class Toaster extends Dialog {

    private final static String LOG_TAG = Toaster.class.getSimpleName();
    private Animation in, out;
    /**
     * Delay in milliseconds before fading out; the text constructor replaces it with its argument.
     */
    private int duration = 1000;


    /**
     * Loads no animations and shows nothing, so the caller must set the content and show the
     * dialog.
     */
    public Toaster(Context context) {
        super(context);
    }

    public Toaster(Context context, String text, int dur) {

        super(context);

        // Load the animation here
        in = AnimationUtils.loadAnimation(context, R.anim.quickfadein);
        out = AnimationUtils.loadAnimation(context, R.anim.quickfadeout);
        duration = dur;

        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.pykl3toast,  null);
        TextView tv = (TextView) layout.findViewById(R.id.toast_text);

        layout.startAnimation(in);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(10, 10, 10, 10);
        setContentView(layout);
        // The dialog shows itself during construction, so callers do not call show().
        show();

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // The Handler binds to the constructing thread's Looper, so this constructor must run on a
        // thread that has one, normally the UI thread.
        Handler handler = new Handler();
        // After duration ms, e.g. 2000 for a two-second message, the fade-out and dismissal begin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // If we should timeout, then just exit

                new Exit().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, duration);


    }

    private class Exit extends AsyncTask<Bundle, Integer, Bundle> {

        /**
         * Runs on the UI thread before the background wait, so the fade-out plays on the content
         * view.
         */
        @Override
        protected void onPreExecute() {
            // Start fade out
            findViewById(android.R.id.content).startAnimation(out);
        }

        @Override
        protected void onPostExecute(Bundle data) {

            try {

                // Any exception from dismiss is logged to logcat and to the app Logger rather than
                // propagated.
                dismiss();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error in Tap Handler Launch");
                e.printStackTrace();
                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
            }

        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            // The pause gives the fade-out a 100 ms head start before dismissal; the result is
            // always null.
            Thread.currentThread().setName("Toast Exit");

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
                e.printStackTrace();
            }

            return null;
        }
    }

}
