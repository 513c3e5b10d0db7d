/*
 * Title-less dialog that shows a METAR string in the metarpopup layout. The text is stored at
 * construction and written into the raw-text view during onCreate. onClickColorTable reports back
 * through the MetarBoxListener and then closes the dialog.
 */
package com.BradaNex.Metar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

public class MetarDisplayBox extends Dialog {
    private static boolean verbose = false;
    private static String LOG_TAG = MetarDisplayBox.class.getSimpleName();

    int productCode;
    ImageView bmImage;
    Bitmap bmScreen;
    private int canvasWidth;
    private int canvasHeight;
    private String metar;
    TextView id;
    TextView decoded;
    TextView raw;
    int topPadding = 10;
    int leftPadding = 10;
    int deltaLabel = 20;

    /**
     * Callback told when the dialog is closed through onClickColorTable; it is not null-checked
     * there, so callers must pass one.
     */
    private MetarBoxListener readyListener;


    public MetarDisplayBox(Context context, RadarMain rm, String metartext, MetarBoxListener cl) {
        super(context);

        this.metar = metartext;
        readyListener = cl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (verbose) {
            Log.d(LOG_TAG, "onCreate");
        }
        setContentView(R.layout.metarpopup);
        id = (TextView) findViewById(R.id.metarID);
        decoded = (TextView) findViewById(R.id.decodedMetar);
        raw = (TextView) findViewById(R.id.rawMetar);
        // findViewById yields null if the layout has no view with that id, so the text is only set
        // when the view exists.
        if (raw != null) {
            raw.setText(metar);
        }

        if (verbose) {
            Log.d(LOG_TAG, "Prepare Dialog  Height=" + bmScreen.getHeight() + " width=" + bmScreen.getWidth());
        }

        if (bmImage != null) {
            bmImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }


    }


    /**
     * @param v View that was clicked by user
     */
    public void onClickColorTable(View v) {
        // Sends the fixed message "TEXT" to the listener before dismissing, so the listener runs
        // while the dialog is still showing.
        readyListener.ready("TEXT");
        if (verbose) {
            Log.d(LOG_TAG, "Listener hit in " + LOG_TAG);
        }
         dismiss();

    }
    public interface MetarBoxListener {
        void ready(String message);
    }
}
