/*
 * Defines short ids 1 to 11 for on-screen controls, a vibration helper, and two press handlers
 * that take an activity and touch coordinates.
 */
package com.BradaNex.Radar.Full;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class ButtonManager {

	private String LOG_TAG = ButtonManager.class.getSimpleName();
	
	//button ids
		static short GEAR=1;
		static short LOOP=2;
		static short LATEST=3;
		static short INC=4;
		static short DEC=5;
		static short SURFACE=6;
		static short ZSRM=7;
		static short CONTROLS=8;
		static short LAYERS=9;
		static short ZOOMIN=10;
		static short ZOOMOUT=11;
	
	/**
	 * Asks the rm activity for its vibrator service and vibrates for duration milliseconds.
	 */
	private void Vibrate(RadarMain rm, int duration){
		
		Vibrator mVibrator = (Vibrator) rm.getSystemService(Context.VIBRATOR_SERVICE);
	   	mVibrator.vibrate(duration);
		Log.d(LOG_TAG,"Vibrated!");
	}
	
	//no on-screen buttons are detected; always reports none
	public short ButtonWasPressed(RadarMain rm, float x,float y){
		return 0;
	}
	
	//button presses are not handled here
	public boolean HandleButtonPress(RadarMain rm, float x, float y){
		return false;
	}
}
