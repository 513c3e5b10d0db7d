package com.BradaNex.Radar.Full;

import android.view.View;
import android.widget.AdapterView;

/**
 * The spinners' first listener in PilRequest; PilRequest replaces it once the
 * spinners are set up, so a selection made before then is not acted on.
 */
public class MySelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
