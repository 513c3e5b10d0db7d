/*
 * Settings screen for the augmented reality view, kept in one shared preferences file. onCreate
 * reads stored values into fields with loadSettings, finds the widgets, sets up the text size
 * spinner and then copies the values into the widgets with populateFields, so loading must come
 * before populating. The text size is saved as soon as a spinner entry is chosen. Everything else
 * is saved only in commitSettings, run from onBackPressed, which also derives viewing angles in
 * degrees from the stored HVA and VVA measurements and then writes the fourteen display checkboxes
 * through retrieveCheckBoxes.
 */
package com.zentero.augmentedreality;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.BradaNex.Radar.Full.R;

import java.util.Locale;

public class ArSettings extends Activity implements AdapterView.OnItemSelectedListener
{
	private static final String LOG_TAG = ArSettings.class.getSimpleName();
	/**
	 * Holds this activity, used as the context for the spinner adapter and for preferences.
	 */
	private ArSettings context;	
	/**
	 * Loaded and written back unchanged; nothing on this screen changes it.
	 */
	private boolean mAlternateOrientation;		//flag whether to rotate the screen 180 degrees
	/**
	 * The raw measurement keys stay private; other classes read the degree values saved under the
	 * public keys below.
	 */
	private static final String AR_HVA_MEASUREMENT = "CAMERA_HVA_MEAS";		//Value to save camera opening setup for horizontal plane
	private static final String AR_VVA_MEASUREMENT = "CAMERA_VVA_MEAS";			//Vertical plane
	public static final String AR_HVA_DEG = "CAMERA_HVA_DEG";				//calculated in degrees from HVA
	public static final String AR_VVA_DEG = "CAMERA_VVA_DEG";				//Vertical Viewing angle
	public static final String AR_SHARE_PYKL3 = "CAMERA_SHARE_PYKL3";		//whether to share with PYKL3
	public static final String AR_SHARE_CONTACT_INFO = "CAMERA_SHARE_CONTACT_INFO";		//Whether to share contact info
	public static final String AR_CONTACT_INFO = "CAMERA_CONTACT_INFO";		//Contact info object
	public static final String AR_ALT_ORIENTATION = "ALT_ORIENTATION";		//Alt orientation value

	/**
	 * Defaults to 0 when never set, which commitSettings turns into 0 degrees.
	 */
	private float mHVA;			//HVA set in measurements
	private float mVVA;			//VVA set in measurements
	private boolean mShareWithPykl3; 
	private boolean mShareContactInfo;
	private String mContactInfo;
	private CheckBox cb_share_with_pykl3;
	private CheckBox cb_share_contact;
	private TextView et_contact_info;
	/**
	 * The fourteen display flags are only used to set checkboxes; saving reads the checkboxes, not
	 * these fields.
	 */
	private boolean ar_city_icon;			//Display city icon
	private boolean ar_city_name;			//Display city name
	private boolean ar_city_distance;		//Display city distance
	private boolean ar_scit_icon;			//Display scit icon
	private boolean ar_scit_id;				//Display Scit id
	private boolean ar_scit_max;			//Display scit max dbZ
	private boolean ar_scit_distance;		//Display scit distance
	private boolean ar_hail_icon;			//Display hail icon
	private boolean ar_hail_mesh;			//Display mesh size
	private boolean ar_hail_distance;		//Display hail distance
	private boolean ar_meso_icon;			//Display meso icon
	private boolean ar_meso_distance;		//Display meso distance
	private boolean ar_tvs_icon;			//Display tvs icon
	private boolean ar_tvs_distance;		//Display tvs distance
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.ar_settings);
		this.setTitle(R.string.ar_camera_settings);
		// Must run before populateFields, which copies these loaded fields into the widgets.
		loadSettings();
		cb_share_with_pykl3 = (CheckBox) findViewById(R.id.ar_share_pykl3);
		cb_share_contact = (CheckBox) findViewById(R.id.ar_share_contact_info);
		et_contact_info = (TextView) findViewById(R.id.ar_contact_info);
		// Spinner entries come from the text_size array resource, shown with the platform's simple
		// spinner layouts.
		Spinner lp = (Spinner) findViewById(R.id.ar_text_size);
		ArrayAdapter <CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.text_size, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lp.setAdapter(adapter);
		// The listener is attached before setSelection, so the programmatic selection can call
		// onItemSelected and rewrite the same size.
		lp.setOnItemSelectedListener(this);
		SharedPreferences sp = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);
		// The stored size is formatted as text to match a spinner entry exactly, with 12 used when
		// none is stored; if no entry matches, getPosition gives -1.
		String tofind = String.format(Locale.US, "%d", sp.getInt("AR_TEXT_SIZE", 12));
		int pos = adapter.getPosition(tofind);
		lp.setSelection(pos);
		populateFields();
	}	//OnCreate()
	
	@Override
	public void onBackPressed()
	{	//save settings
		// Only this path saves the checkboxes, angles and contact info; leaving the screen another
		// way keeps the old stored values.
		commitSettings();		
		ArSettings.this.finish();
	}
	
	private void commitSettings()
	{
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);	
		// Widget states are copied into the fields first so the editor writes what is on screen.
		mShareWithPykl3 = cb_share_with_pykl3.isChecked();
		mShareContactInfo = cb_share_contact.isChecked();
		// The contact text is stored exactly as typed, with no checks on its content.
		mContactInfo = et_contact_info.getText().toString();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(ArSettings.AR_ALT_ORIENTATION, mAlternateOrientation);
		editor.putFloat(ArSettings.AR_HVA_MEASUREMENT, mHVA);
		editor.putFloat(ArSettings.AR_VVA_MEASUREMENT, mVVA);
		editor.putBoolean(ArSettings.AR_SHARE_PYKL3, mShareWithPykl3);
		editor.putBoolean(ArSettings.AR_SHARE_CONTACT_INFO, mShareContactInfo);
		editor.putString(ArSettings.AR_CONTACT_INFO, mContactInfo);
		double LENS_DISTANCE = 200;
		// The viewing angle is 2 * atan(size / (2 * 200)) in degrees: a measurement of 200 gives 2
		// * atan(0.5), about 53.13 degrees, and 0 gives 0.
		editor.putFloat(ArSettings.AR_HVA_DEG, (float) Math.toDegrees(2 * Math.atan(mHVA/ (2 * LENS_DISTANCE))));
		editor.putFloat(ArSettings.AR_VVA_DEG, (float) Math.toDegrees(2 * Math.atan(mVVA/ (2 * LENS_DISTANCE))));
		// This commit is synchronous and finishes before retrieveCheckBoxes makes its own commit
		// of the display flags.
		editor.commit();
		retrieveCheckBoxes();
	}
	
	private void loadSettings()
	{
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);	
		mAlternateOrientation = sp.getBoolean(ArSettings.AR_ALT_ORIENTATION, false);
		mHVA = sp.getFloat(ArSettings.AR_HVA_MEASUREMENT, 0);
		mVVA = sp.getFloat(ArSettings.AR_VVA_MEASUREMENT, 0);
		// Both sharing options default to true and the contact text defaults to empty until first
		// saved.
		mShareWithPykl3 = sp.getBoolean(ArSettings.AR_SHARE_PYKL3, true);
		mShareContactInfo = sp.getBoolean(ArSettings.AR_SHARE_CONTACT_INFO, true);
		mContactInfo = sp.getString(ArSettings.AR_CONTACT_INFO, "");		
	}
	
	private void populateFields()
	{
		cb_share_with_pykl3.setChecked(mShareWithPykl3);
		cb_share_contact.setChecked(mShareContactInfo);
		et_contact_info.setText(mContactInfo);
		// The checkboxes get their values from preferences directly, not from the fields set by
		// loadSettings.
		populateCheckBoxes();

	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// Looks the spinner up again rather than using parent; the entry is trimmed and parsed,
		// and a non-numeric entry throws NumberFormatException.
		Spinner lp = (Spinner) findViewById(R.id.ar_text_size);
		String value = (String) lp.getItemAtPosition(pos);
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int textSize = Integer.parseInt(value.trim());
		// Saved right away, independent of the back button, so the size persists even if the other
		// edits are never saved.
		editor.putInt("AR_TEXT_SIZE", textSize);
		editor.commit();
	}	//onItemSelected

	/**
	 * Nothing is stored when the selection clears, so the previous size stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	private void populateCheckBoxes()
	{
		Log.d(LOG_TAG, "PopulateCheckBoxes");
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);
		// Key names must match those written in retrieveCheckBoxes; most default to true, while
		// scit max and the hail, meso and tvs distances default to false.
		ar_city_icon = sp.getBoolean("AR_CITY_ICON", true);
		ar_city_name = sp.getBoolean("AR_CITY_NAME", true);
		ar_city_distance = sp.getBoolean("AR_CITY_DISTANCE", true);
		ar_scit_icon = sp.getBoolean("AR_SCIT_ICON", true);
		ar_scit_id = sp.getBoolean("AR_SCIT_ID", true);
		ar_scit_max = sp.getBoolean("AR_SCIT_MAX", false);
		ar_scit_distance = sp.getBoolean("AR_SCIT_DISTANCE", true);
		ar_hail_icon = sp.getBoolean("AR_HAIL_ICON", true);
		ar_hail_mesh = sp.getBoolean("AR_HAIL_MESH", true);
		ar_hail_distance = sp.getBoolean("AR_HAIL_DISTANCE", false);
		ar_meso_icon = sp.getBoolean("AR_MESO_ICON", true);
		ar_meso_distance = sp.getBoolean("AR_MESO_DISTANCE", false);
		ar_tvs_icon = sp.getBoolean("AR_TVS_ICON", true);
		ar_tvs_distance = sp.getBoolean("AR_TVS_DISTANCE", false);
		// Each id must exist in the ar_settings layout, or findViewById returns null and
		// setChecked throws.
		CheckBox cb_ar_city_icon = (CheckBox) findViewById(R.id.ar_city_icon);
		CheckBox cb_ar_city_name = (CheckBox) findViewById(R.id.ar_city_name);
		CheckBox cb_ar_city_distance = (CheckBox) findViewById(R.id.ar_city_distance);
		CheckBox cb_ar_scit_icon = (CheckBox) findViewById(R.id.ar_scit_icon);
		CheckBox cb_ar_scit_id = (CheckBox) findViewById(R.id.ar_scit_id);
		CheckBox cb_ar_scit_max = (CheckBox) findViewById(R.id.ar_scit_max);
		CheckBox cb_ar_scit_distance = (CheckBox) findViewById(R.id.ar_scit_distance);
		CheckBox cb_ar_hail_icon = (CheckBox) findViewById(R.id.ar_hail_icon);
		CheckBox cb_ar_hail_mesh = (CheckBox) findViewById(R.id.ar_hail_mesh);
		CheckBox cb_ar_hail_distance = (CheckBox) findViewById(R.id.ar_hail_distance);
		CheckBox cb_ar_meso_icon = (CheckBox) findViewById(R.id.ar_meso_icon);
		CheckBox cb_ar_meso_distance = (CheckBox) findViewById(R.id.ar_meso_distance);
		CheckBox cb_ar_tvs_icon = (CheckBox) findViewById(R.id.ar_tvs_icon);
		CheckBox cb_ar_tvs_distance = (CheckBox) findViewById(R.id.ar_tvs_distance);
		cb_ar_city_icon.setChecked(ar_city_icon);
		cb_ar_city_name.setChecked(ar_city_name);
		cb_ar_city_distance.setChecked(ar_city_distance);
		cb_ar_scit_icon.setChecked(ar_scit_icon);
		cb_ar_scit_id.setChecked(ar_scit_id);
		cb_ar_scit_max.setChecked(ar_scit_max);
		cb_ar_scit_distance.setChecked(ar_scit_distance);
		cb_ar_hail_icon.setChecked(ar_hail_icon);
		cb_ar_hail_mesh.setChecked(ar_hail_mesh);
		cb_ar_hail_distance.setChecked(ar_hail_distance);
		cb_ar_meso_icon.setChecked(ar_meso_icon);
		cb_ar_meso_distance.setChecked(ar_meso_distance);
		cb_ar_tvs_icon.setChecked(ar_tvs_icon);
		cb_ar_tvs_distance.setChecked(ar_tvs_distance);
		
	}
	
	/**
	 * Writes each checkbox's current state under the same keys populateCheckBoxes reads, in a
	 * separate edit and commit.
	 */
	private void retrieveCheckBoxes()
	{
		Log.d(LOG_TAG, "retrieveCheckBoxes");
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		CheckBox cb_ar_city_icon = (CheckBox) findViewById(R.id.ar_city_icon);
		CheckBox cb_ar_city_name = (CheckBox) findViewById(R.id.ar_city_name);
		CheckBox cb_ar_city_distance = (CheckBox) findViewById(R.id.ar_city_distance);
		CheckBox cb_ar_scit_icon = (CheckBox) findViewById(R.id.ar_scit_icon);
		CheckBox cb_ar_scit_id = (CheckBox) findViewById(R.id.ar_scit_id);
		CheckBox cb_ar_scit_max = (CheckBox) findViewById(R.id.ar_scit_max);
		CheckBox cb_ar_scit_distance = (CheckBox) findViewById(R.id.ar_scit_distance);
		CheckBox cb_ar_hail_icon = (CheckBox) findViewById(R.id.ar_hail_icon);
		CheckBox cb_ar_hail_mesh = (CheckBox) findViewById(R.id.ar_hail_mesh);
		CheckBox cb_ar_hail_distance = (CheckBox) findViewById(R.id.ar_hail_distance);
		CheckBox cb_ar_meso_icon = (CheckBox) findViewById(R.id.ar_meso_icon);
		CheckBox cb_ar_meso_distance = (CheckBox) findViewById(R.id.ar_meso_distance);
		CheckBox cb_ar_tvs_icon = (CheckBox) findViewById(R.id.ar_tvs_icon);
		CheckBox cb_ar_tvs_distance = (CheckBox) findViewById(R.id.ar_tvs_distance);
		editor.putBoolean("AR_CITY_ICON", cb_ar_city_icon.isChecked());
		editor.putBoolean("AR_CITY_NAME", cb_ar_city_name.isChecked());
		editor.putBoolean("AR_CITY_DISTANCE", cb_ar_city_distance.isChecked());
		editor.putBoolean("AR_SCIT_ICON", cb_ar_scit_icon.isChecked());
		editor.putBoolean("AR_SCIT_ID", cb_ar_scit_id.isChecked());
		editor.putBoolean("AR_SCIT_MAX", cb_ar_scit_max.isChecked());
		editor.putBoolean("AR_SCIT_DISTANCE", cb_ar_scit_distance.isChecked());
		editor.putBoolean("AR_HAIL_ICON", cb_ar_hail_icon.isChecked());
		editor.putBoolean("AR_HAIL_MESH", cb_ar_hail_mesh.isChecked());
		editor.putBoolean("AR_HAIL_DISTANCE", cb_ar_hail_distance.isChecked());
		editor.putBoolean("AR_MESO_ICON", cb_ar_meso_icon.isChecked());
		editor.putBoolean("AR_MESO_DISTANCE", cb_ar_meso_distance.isChecked());
		editor.putBoolean("AR_TVS_ICON", cb_ar_tvs_icon.isChecked());
		editor.putBoolean("AR_TVS_DISTANCE", cb_ar_tvs_distance.isChecked());
		editor.commit();
	}
}	//class
