package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.BradaNex.Radar.Full.DialogLabels;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarRenderer;

/**
 * Draws the label and icon layers over the radar image, reading every layer flag and plotter from
 * the renderer. setRenderer must be called before the first onDraw, since onDraw dereferences mRr
 * without a null check.
 */
public class OverlayView extends View {
    
    //Radar Renderer
    private RadarRenderer mRr;

    //Access to the dialog messages
    DialogLabels dlg = new DialogLabels();
    
    //Screen shot state
    private boolean mScreenshotRequest;
    private boolean mScreenshotReady;
    private Bitmap mScreenshotBitmap;
    private Matrix mScreenshotMatrix;
    private boolean mFlashState;
    /**
     * Set for the length of onDraw so that a draw arriving while one is in progress is logged and
     * dropped.
     */
    private boolean mBusy;
    
    //Show state name labels
    private boolean mSNLabels = true;
    
    public boolean readyToDraw = false;
    
    //logging tag
    private String mLogTag = OverlayView.class.getSimpleName();

    
    public OverlayView(Context context) {
        super(context);
    }

    public void setRenderer( RadarRenderer rr ) { mRr = rr; }
    
    /**
     * Starts a new request and marks any earlier result as not ready.
     */
    public void requestScreenShot( ) {
    	mScreenshotRequest = true;
    	mScreenshotReady = false;
    }
    
    public void setFlashState( boolean state ) { mFlashState = state; }
    
    /**
     * Blinking layers are drawn only while this is true, so repeated toggles make them flash.
     */
    public void toggleFlashState( ) { mFlashState = ( mFlashState ) ? false : true; }
    
    @Override
    protected void onDraw(Canvas canvas) {

    	// Stays false on the busy and hold early returns; it becomes true only after every layer
    	// has been drawn.
    	readyToDraw = false;
    	
    	long start = System.currentTimeMillis();
    	
		if( mBusy ) {
			new Logger(mLogTag ).writeLog("OverlayView Busy");
			return;
		}
		
		else mBusy = true;
    	
        // While the renderer holds the display nothing is drawn, but mBusy is cleared so the next
        // draw can run.
        if( mRr.displayHold ) {
        	mBusy = false;
        	return;
        }

        // ////////////////
        // Labels
        // ////////////////

        // CLASSIC COUNTIES LAYER
        if (!mRr.mLayerInvalidate.getCountyState() && !mRr.CONUSVIEWENABLED && mRr.zoom > 0.35 ) {

            if( mRr.displayArray[19][mRr.viewSet] ) {
                // A layer marked blink is drawn only in the flash-on phase; a layer without blink
                // is drawn every frame.
                if ( !mRr.displayLabelArrayAttrib[19].blink || mFlashState ) {
                    mRr.countyplot.drawLabels(canvas, mRr.displayLabelArrayAttrib[19], mRr.displayArray[19][mRr.viewSet] );
                }
            }
        }

        // RDA SITES LAYER
        if (!mRr.mLayerInvalidate.getRDAState() && mRr.displayArray[1][mRr.viewSet] ) {
            if (!mRr.displayIconArrayAttrib[1].blink || mFlashState) {
                mRr.rda.drawIcons(canvas, mRr.displayIconArrayAttrib[1], mFlashState );
            }
        }


        if (!mRr.mLayerInvalidate.getRDAState() && mRr.displayArray[2][mRr.viewSet] ) {
            if (!mRr.displayLabelArrayAttrib[2].blink || mFlashState) {
                mRr.rda.drawLabels(canvas, mRr.displayLabelArrayAttrib[2]);
            }
        }

        // CITIES LAYER ICONS
        if (!mRr.mLayerInvalidate.getCityState() && !mRr.CONUSVIEWENABLED && mRr.displayArray[20][mRr.viewSet] ) {
            if ((!mRr.displayIconArrayAttrib[20].blink) || mFlashState) {
                mRr.cityplot.drawCityIcons(canvas, mRr.displayIconArrayAttrib[20] );
            }
        }
        if (!mRr.mLayerInvalidate.getCityState() && !mRr.CONUSVIEWENABLED && mRr.displayArray[21][mRr.viewSet] ) {
            if ((!mRr.displayLabelArrayAttrib[21].blink) || mFlashState) {
                mRr.cityplot.drawCityLabels(canvas, mRr.displayLabelArrayAttrib[21], mRr.displayArray[21][mRr.viewSet] );
            }
        }

        // The state name layers are drawn only when neither the display nor the overlay is on
        // hold.
        if( !mRr.displayHold && !mRr.mOverlayHold ) {
            // STATE NAME LAYER ICONS
            if (!mRr.CONUSVIEWENABLED && mRr.displayArray[15][mRr.viewSet] && mRr.sn.FEATURE_ENABLED) {
                if ((!mRr.displayIconArrayAttrib[15].blink) || mFlashState ) {
                    mRr.sn.drawSNIcons(canvas, mRr.displayIconArrayAttrib[15] );
                }
            }

            // STATE NAME LAYER LABELS
            if (!mRr.CONUSVIEWENABLED && mRr.displayArray[42][mRr.viewSet] && mRr.displayArray[15][mRr.viewSet] ) {
                if ((!mRr.displayLabelArrayAttrib[42].blink) || mFlashState) {
                    if (mRr.sn.FEATURE_ENABLED)
                        mRr.sn.drawSNLabels(canvas, mRr.displayLabelArrayAttrib[42] );
                }
            }

        }
        
        // LOCATION PLOT
        if (( mRr.getRadarMainHandle().isMap_location_enabled() || mFlashState )
                && mRr.locplot != null) {
            if (mRr.getRadarMainHandle().isMap_location_enabled()) {
                mRr.locplot.drawIcons(canvas);
            }
            
        }   

        readyToDraw = true;
        
        super.onDraw(canvas);
    	
        mBusy = false;
        
    }

    //Method to allow outside access to this view
    public View getOverlayView( ) {
        return this;
    }
    

    /**
     * @param view
     * 	The view is passed through to this method to be converted to a bitmap
     * 
     * @return
     * 	A bitmap representing the passed in view is returned
     */
	public static Bitmap getBitmapFromView( View view ) {

		//Define a bitmap with the same size as the view
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );

		//Bind a canvas to it
		Canvas canvas = new Canvas( returnedBitmap);

		//Get the view's background
		Drawable bgDrawable = view.getBackground();
	
		// The background is painted first so the view's own drawing lands on top of it.
		if ( bgDrawable!=null )

			//Has background drawable, then draw it on the canvas
			bgDrawable.draw( canvas );
		
        else
        
        	//Does not have background drawable, then draw a transparent background on the canvas
        	canvas.drawColor(Color.TRANSPARENT );

		//Draw the view on the canvas
		view.draw(canvas);

		try {
			// Blocks the caller for half a second after drawing. An interrupt is only logged, and
			// the bitmap is still returned.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		//Return the bitmap
		return returnedBitmap;
	}
	
	
	
}
