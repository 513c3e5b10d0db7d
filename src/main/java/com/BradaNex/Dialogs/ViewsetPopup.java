/*
 * Shows a title-less dialog with four named rows and a configure row, and reports which one was
 * tapped. The caller must pass four names to setInitialViewsetNames and a
 * DialogInterface.OnClickListener to setOnClickListener before the dialog is first shown. onCreate
 * then fills in the labels and wires each row to clicked. clicked forwards the dialog and the
 * row's constant (0 for configure, 1 to 4 for the rows) to that listener, then dismisses the
 * dialog.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BradaNex.Radar.Full.R;

public class ViewsetPopup extends Dialog implements
android.content.DialogInterface.OnClickListener{
	
/**
 * These values are passed as the which argument to the listener; configure is 0, so it never
 * collides with a row number.
 */
public static final int configure = 0;
public static final int viewset1 = 1;
public static final int viewset2 = 2;
public static final int viewset3 = 3;
public static final int viewset4 = 4;

private static final String LOG_TAG = ViewsetPopup.class.getSimpleName();

private LinearLayout ll1;
private LinearLayout ll2;
private LinearLayout ll3;
private LinearLayout ll4;
private LinearLayout llconfig;
private DialogInterface.OnClickListener listener;


/**
 * Must hold at least four entries before onCreate runs, because it reads indexes 0 to 3; a shorter
 * array throws ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
 */
private String[] viewsetNames;

public ViewsetPopup(Context context) 
{
	super(context);
	setTitle("");//This has no effect on non title themed
	// Requested before setContentView, because a window feature has to be requested before any
	// content is added.
	requestWindowFeature (Window.FEATURE_NO_TITLE);
	setContentView(R.layout.dialog_edit_viewsets);
	
	ll1 = (LinearLayout) findViewById(R.id.lineViewset1);
	ll2 = (LinearLayout) findViewById(R.id.lineViewset2);
	ll3 = (LinearLayout) findViewById(R.id.lineViewset3);
	ll4 = (LinearLayout) findViewById(R.id.lineViewset4);
	llconfig = (LinearLayout) findViewById(R.id.configure_viewsets);
	ll1.setClickable(true);
	ll2.setClickable(true);
	ll3.setClickable(true);
	ll4.setClickable(true);
	llconfig.setClickable(true);
}

public void setInitialViewsetNames(String[] viewsets )
{
	viewsetNames = viewsets;
}

protected void onCreate (Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	TextView text1 = (TextView) findViewById(R.id.viewset1Name);
	TextView text2 = (TextView) findViewById(R.id.viewset2Name);
	TextView text3 = (TextView) findViewById(R.id.viewset3Name);
	TextView text4 = (TextView) findViewById(R.id.viewset4Name);

	
	text1.setText(viewsetNames[0]);
	text2.setText(viewsetNames[1]);
	text3.setText(viewsetNames[2]);
	text4.setText(viewsetNames[3]);
	
	
	ll1.setOnClickListener( new View.OnClickListener(){
		public void onClick( View v )
		{
			Log.d(LOG_TAG, "Clicked 1");
			clicked(1);
		}
	});
	
	ll2.setOnClickListener( new View.OnClickListener(){
		public void onClick( View v )
		{
			Log.d(LOG_TAG, "Clicked 2");
			clicked(2);
		}
	});
	
	ll3.setOnClickListener( new View.OnClickListener(){
		public void onClick( View v )
		{
			Log.d(LOG_TAG, "Clicked 3");
			clicked(3);
		}
	});
	
	ll4.setOnClickListener( new View.OnClickListener(){
		public void onClick( View v )
		{
			Log.d(LOG_TAG, "Clicked 4");
			clicked(4);
		}
	});
	
	llconfig.setOnClickListener(new View.OnClickListener(){
		public void onClick( View v )
		{
			Log.d(LOG_TAG, "Clicked Config");
			clicked(configure);
		}
	});
	// Set in onCreate, before the window is first added, so the top-right gravity applies when the
	// dialog appears.
	getWindow().getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;
}// END onCreate


public boolean isShowing()
{
	Log.d( LOG_TAG, "Dialog is Showing");
	return super.isShowing();
}

private void clicked( int viewsetID )
{
	Log.d(LOG_TAG, "ABOUT TO Onclick");
	// A listener must have been set first; with none, this throws NullPointerException. The
	// listener runs before dismiss, so it still sees the dialog open.
	this.listener.onClick(this, viewsetID);
	this.dismiss();
}

public void setListener (){} //Dont use it

public void setOnClickListener( android.content.DialogInterface.OnClickListener listener)
{
	this.listener = listener;

}

@Override
public void onClick(DialogInterface dialog, int which) {
	
}

}
