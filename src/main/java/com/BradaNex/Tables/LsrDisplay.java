/*
 * Shows one storm report whose fields arrive as string extras on the launching Intent, filling six
 * text views; a view whose extra is missing is emptied and given zero height so it takes no space.
 */
package com.BradaNex.Tables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.BradaNex.Radar.Full.R;

public class LsrDisplay extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.lsrdisplay);

		Intent i = getIntent();
		
		setTitle("Storm report");

		TextView tv_type  = (TextView)findViewById(R.id.ld_lsrType);
		TextView tv_mag   = (TextView)findViewById(R.id.ld_magnitude);
		TextView tv_time  = (TextView)findViewById(R.id.ld_time);
		TextView tv_citystate = (TextView)findViewById(R.id.ld_citystate);
		TextView tv_county = (TextView)findViewById(R.id.ld_county);
		TextView tv_remarks = (TextView)findViewById(R.id.ld_remarks);
		
		// The report type is never hidden: without a "type" extra the view shows "NONE" instead of
		// collapsing.
		String value = i.getStringExtra("type");


		if(value != null) {
			tv_type.setText(value);
		} else {
			tv_type.setText("NONE");
		}

		value = i.getStringExtra("mag");

		if(value != null) {
			tv_mag.setText(value);
		} else {
			tv_mag.setText("");
			// Height 0 collapses the view; the same pattern hides time, remarks, place and county.
			tv_mag.setHeight(0);
		}
		
		value = i.getStringExtra("time");
		
		if(value != null) {
			tv_time.setText(value);
		} else {
			tv_time.setText("");
			tv_time.setHeight(0);
		}

		value = i.getStringExtra("remarks");
		
		if (value != null) {
			tv_remarks.setText( "Remarks:\n" + value);
		} else {
			tv_remarks.setText("");
			tv_remarks.setHeight(0);
		}

		// Built before the check, so a missing part would read as "null"; it is shown only when
		// both are present, e.g. "Tulsa" and "OK" give "Tulsa, OK".
		value = i.getStringExtra("city") + ", " + i.getStringExtra("state");
		
		if (i.getStringExtra("city") == null || i.getStringExtra("state") == null ) {
			tv_citystate.setText("");
			tv_citystate.setHeight(0);
		}
		else {
			tv_citystate.setText(value);
		}
		
		// Louisiana uses parishes instead of counties
		if ("LA".equals(i.getStringExtra("state"))){
			// With state "LA" and county "Caddo" this gives "Caddo Parish"; any other state gives
			// "Caddo County".
			value = i.getStringExtra("county") + " Parish";
		} else {
			value = i.getStringExtra("county") + " County";
		}
		
		// The suffixed text is used only when a county extra exists.
		if (i.getStringExtra("county") != null ) {
			tv_county.setText(value);
		} else {
			tv_county.setText("");
			tv_county.setHeight(0);
		}
		
		super.onCreate(savedInstanceState);
	}
}
