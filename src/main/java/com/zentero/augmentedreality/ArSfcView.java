package com.zentero.augmentedreality;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A surface that shows the camera's preview while it exists. It does not own the camera:
 * CameraPreview releases it, so this view only stops the preview when its surface goes.
 */
public class ArSfcView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = ArSfcView.class.getSimpleName();
	private Camera mCamera;

	public ArSfcView(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d(LOG_TAG, "Error setting camera preview: " + e.getMessage());
		} catch (RuntimeException e) {
			// the camera was released by its owner
			Log.d(LOG_TAG, "Camera not available: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			Log.d(LOG_TAG, "Camera not available: " + e.getMessage());
		}
	}
}
