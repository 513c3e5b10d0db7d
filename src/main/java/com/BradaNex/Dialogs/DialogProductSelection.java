/*
 * Lists the radar product names for the radar type passed in and returns the tapped one. The
 * "radarTYPE" extra picks the list: 0 uses Constants.products88d, 1 uses Constants.productsTdwr,
 * and any other value shows only "NONE". A tap returns the name in "requestedProduct" with
 * RESULT_OK; back returns RESULT_CANCELED.
 */
package com.BradaNex.Dialogs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.R;

import java.util.ArrayList;

public class DialogProductSelection extends ListActivity { 

	private final static String LOG_TAG = DialogProductSelection.class.getSimpleName();
	private final static boolean verbose = false;
	private int radarTYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		setTitle(R.string.select_radar_product);
		// getShortExtra needs the extra stored as a short; a missing extra, or one of another
		// type, yields 0 and so the 88D list.
		radarTYPE = i.getShortExtra("radarTYPE", (short) 0);
		
		CharSequence[] items;
		ArrayList<String> sitelist = new ArrayList<String>();
		if (radarTYPE == 0) 
			items = Constants.products88d;
		else if (radarTYPE == 1)
			items = Constants.productsTdwr;
		else items = new CharSequence[]{"NONE"};

		
		for(int k=0; k < items.length; k++){
			// Each item is cast to String, so the constant arrays must hold String values.
			sitelist.add((String) items[k]);
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sitelist)); 
		getListView().setTextFilterEnabled(true);
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		lv.setVerticalFadingEdgeEnabled(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { 
		super.onListItemClick(l, v, position, id);
		String selection = l.getItemAtPosition(position).toString();
		Toast.makeText(this, selection, Toast.LENGTH_SHORT).show();
		
		Intent intent = getIntent();
		intent.putExtra("requestedProduct", selection);
		setResult(RESULT_OK, intent);
		finish();
	} 



	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = getIntent();
		setResult(RESULT_CANCELED, intent); //Sends data back to caller
		finish();

	}



}
