package com.zentero.augmentedreality;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** A basic Camera preview class */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private String LOG_TAG = CameraPreview.class.getSimpleName();
	private boolean verbose = false;
	private SurfaceHolder mHolder;
    private Camera mCamera;
    @SuppressWarnings("unused")
	private Camera.Size mPreviewSize;

	/**
	 * The view takes ownership of camera. The camera is released when the surface is destroyed and
	 * the field is set to null, so this instance cannot use it again.
	 */
	public CameraPreview(Context context, Camera camera) {
        super(context);
        if (verbose) Log.d(LOG_TAG, "camera preview instantiation");
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Below API 11 the preview surface must be declared as push-buffer type. Later versions
        // set this on their own.
        if (Build.VERSION.SDK_INT < 11) mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);    
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	if (verbose) Log.d(LOG_TAG, "surfaceCreated");
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (verbose) Log.d(LOG_TAG, "Surface Destroyed");
        // Release the camera along with the surface
    	if (mCamera != null) {
    		mCamera.release();
    		mCamera = null;
    		if (verbose) Log.d(LOG_TAG, "Camera released");
    	}
     }

    /**
     * Runs on every size or format change. The preview is stopped and restarted each time, even
     * when nothing was running before.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	if (verbose) Log.d(LOG_TAG, "surfaceChanged");
        // Make sure to stop the preview before restarting it.

        if (mHolder.getSurface() == null){
          // Preview surface does not exist
        	return;
        }

        // Stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
          // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
        	mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e){
            Log.d(LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }        
    }
}
