/*
 * Shows the license screen and reports the user's choice to the activity that started it, through
 * the returnedData extra of the result Intent. The start button stores license_accepted in the
 * shared preferences file and returns START. The EULA button opens the web page in a browser, and
 * back returns STOP. Both paths use RESULT_OK, so the caller must read returnedData to tell them
 * apart.
 */
package com.BradaNex.Radar.Full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class eulaAccept extends Activity { 
	private boolean verbose = false;
	View.OnClickListener mStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("EULA", "License Accepted");
		    SharedPreferences settings = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    boolean licenseaccepted = true;
	      	editor.putBoolean("license_accepted", licenseaccepted);
	      	//Commit the edits!
	      	editor.commit();
			Intent quitintent = getIntent();
			quitintent.putExtra( "returnedData", "START" );
	        setResult( RESULT_OK, quitintent );
	        finish(); 
		} //end onclick
	}; //end startListener
	View.OnClickListener mEulaStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("EULA", "Viewing Eula");			
			String url = "http://www.stormviewer.example/eula.php";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		} //end onclick
	}; //end eulaStartListener
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (verbose) Log.d("INTRO", "Hit Intro Screen");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Button button = (Button) findViewById(R.id.startButton);
		button.setOnClickListener(mStartListener); 		
		Button buttoneula = (Button) findViewById(R.id.eulaButton);
		buttoneula.setOnClickListener(mEulaStartListener); 		
	} //end onCreate
	/**
	 * Reuses the launching Intent as the result, so the caller gets STOP under the same key that
	 * START uses.
	 */
	private void Abort() {
		Intent stopintent = getIntent();
		stopintent.putExtra( "returnedData", "STOP" );
        setResult( RESULT_OK, stopintent );
        finish(); 
	} //end Abort
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    Abort();
	}//end onbackpressed
} //end class
