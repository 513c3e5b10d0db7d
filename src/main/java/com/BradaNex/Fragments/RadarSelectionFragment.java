/*
 * Shows a dialog for choosing a radar site by three routes: an autocomplete box over every site in
 * the RDAINFO table, a "Trending" button for one given site, and six buttons for the closest sites
 * other than the current one. initialize must run before the view is built, because it stores the
 * database, the main activity and a copy of the location, and it fills the sites array the
 * autocomplete adapter uses. Each route cuts the picked text to a 4-character id, passes it to the
 * registered OnRadarSelectionListener, and dismisses the dialog only when RadarSites.validateRdaId
 * accepts that id. Nearby sites that are down are shown in red, and sites out of range are shown
 * in gray.
 */
package com.BradaNex.Fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;

import java.util.Arrays;
import java.util.Locale;

public class RadarSelectionFragment extends DialogFragment { 

	// Static Members
	private static final String mStatDown      = " (INOP)";
	private static String mLogTag              = RadarSelectionFragment.class.getSimpleName();
	
	/**
	 * Gray text for buttons whose site is beyond its type's range. It is set after the red down
	 * color, so a site that is both down and too far shows gray.
	 */
	private static final int cColorTooFar      = Color.rgb(70, 70, 70);

	// Stateful Members
	private SqlManager mSql                    = null;
	private AutoCompleteTextView mAutoComplete;
	private OnRadarSelectionListener mListener;
	private String mCurrentSelectedRadar;
	private String mHotRda;
	private RadarMain mRm;
	private Location mLocation;
	/**
	 * Autocomplete entries. This single placeholder stays in place if the query cursor is null;
	 * otherwise it is replaced with one entry per table row.
	 */
	private String[] sites = { "N/A" };

	/**
	 * Must be called before the dialog is shown, since onCreateView reads every field set here.
	 * Only latitude and longitude are copied into a fresh Location, so later changes to the
	 * caller's object do not reach this dialog. The site list is loaded last because it needs
	 * mSql.
	 */
	public void initialize(RadarMain rm, SqlManager sql, String hotrda, Location mMyLocation, String csr) {
		mSql                 = sql;
		mRm                  = rm;
		mHotRda              = hotrda;
		mLocation            = new Location("");
		mLocation.setLatitude(mMyLocation.getLatitude());
		mLocation.setLongitude(mMyLocation.getLongitude());
		mCurrentSelectedRadar = csr;
		populateRadarList();
	}
	
	/**
	 * Gets the chosen 4-character id. The location is null for the autocomplete and Trending
	 * routes, and is the stored location for the six nearby-site buttons.
	 */
	public interface OnRadarSelectionListener {
		public void onSelection(String radarId, Location location);
	}


	public void setOnRadarSelectionListener(OnRadarSelectionListener listen) {
		mListener = listen;
	}

	/**
	 * Only replaces the database handle. The already built sites list is left unchanged.
	 */
	public void populateBox(SqlManager sql) {
		mSql = sql;
		
	}
	
	private void dismissselector() {
		dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		View v                     = inflater.inflate(R.layout.radarselectionfragment, container);
		Button b1;
		boolean toofar1, toofar2, toofar3, toofar4, toofar5, toofar6;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Get the activity
		Activity lActivity         = this.getActivity();
		// Get the activity context
		Context   lContext         = lActivity.getApplicationContext();
		
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(lContext, 
				android.R.layout.simple_selectable_list_item, sites);
		
		// The dialog is 800 px wide, or 95% of the screen on narrower screens. For example, a 720
		// px screen gives (int)(720*.95f) = 684.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mRm.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width          = displayMetrics.widthPixels;
		int minwidth       = 800;
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.radSelBox);
		
		
		if (width<minwidth) {
			minwidth = (int) (width*.95f);

		}
		
		v.setMinimumWidth(minwidth);
		
		ImageButton imageButton    = (ImageButton) v.findViewById(R.id.radarSelectionExit);
		imageButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dismissselector();	
			}
		});

		///////////////////////
		// Populate the list box
		// Auto Complete code start
		mAutoComplete = (AutoCompleteTextView) v.findViewById(R.id.radarAutoComplete);
		// A threshold of 1 makes suggestions appear after the first typed character.
		mAutoComplete.setThreshold(1);
		mAutoComplete.setMaxLines(1);
		mAutoComplete.setSelected(true);
		mAutoComplete.setAdapter(adapter);
		mAutoComplete.setSingleLine();
		mAutoComplete.clearListSelection();
		// Validate the text when focus is lost
		mAutoComplete.setOnFocusChangeListener(new FocusListener());
		// Keeps Text from being wrong
		mAutoComplete.setValidator(new Validator());
		// Set (and interpret character sizes) as SP
		// SP is an amount which changes with the user's
		// font size
		mAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

		mAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is the first 4 characters of the chosen entry, so "ABCD (INOP) name
				// state" yields "ABCD". Shorter text is ignored. The listener is told before
				// validation, and the dialog stays open if validation fails.
				String result = mAutoComplete.getText().toString();
				if (result.length() >= 4) {
					result = result.substring(0, 4);
					mListener.onSelection(result, null);
					Log.v(mLogTag, "Selected new RDA: "+result +" "+mAutoComplete.getText().toString());
					if (RadarSites.validateRdaId(mSql, result)) {
						dismissselector();
					}
				}
				Log.v(mLogTag, "Itemclick "+mAutoComplete.getText().toString());
			}

		});
		// Auto complete code end
		
		b1   = (Button) v.findViewById(R.id.button_hotrda);
		b1.setTransformationMethod(null);
		String statushot = "";
		// When the Trending site has no parameters, the first three fields are overwritten with
		// placeholders and the down marker is added. The array returned here is then edited in
		// place.
		String[] parms = RadarSites.getSiteParameters(mSql, mHotRda);
		if (parms[0] == null) {
			parms[0] = "Not available";
			parms[1] = "";
			parms[2] = "";
			statushot = mStatDown + " ";
		}
		String hot = String.format(Locale.US, "%s%s %s %s", parms[0],statushot,parms[1],parms[2]);
		b1.setText("Trending: "+hot);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// If no Trending id was given, the hard-coded fallback id is used instead.
				String result = mHotRda;
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, null);
					Log.v(mLogTag, "Selected new RDA: "+value +" "+result );
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}
		});
	    // Get the 7 closest sites to the location, excluding the current radar
		/*****************************************************/
		String[] closest = RadarSites.getClosestXSitesExclude(mSql, 7, 
				(float)mLocation.getLatitude(), 
				(float)mLocation.getLongitude(), true, mCurrentSelectedRadar);
		// Each of the six blocks below follows the same steps: down check (red), parameter lookup,
		// label, range check (gray), click handler. The handlers read closest[i] and toofarN when
		// clicked, so both must stay unchanged after they are assigned. Only entries 0 to 5 of the
		// seven requested sites get a button.
		b1 = (Button) v.findViewById(R.id.button_rda1);
		b1.setTransformationMethod(null);
		String status1 = "";
		if (RadarSites.isSiteUp(mSql,closest[0])) {
			status1 = ""; 
		} else {
			status1 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		parms = RadarSites.getSiteParameters(mSql, closest[0]);
		String rda = String.format(Locale.US, "%s%s %s %s", parms[0],status1,parms[1],parms[2]);
		// parms[3] and parms[4] are parsed as latitude and longitude of the site named by
		// parms[0].
		toofar1 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		
		// If we are too far away change the color to gray
		if (toofar1) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[0];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					// The listener is called even when the site is too far away. The toast only
					// warns, and dismissal still depends on validation alone.
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value +" "+result );
					if (toofar1) {
						notifyTooFar();
					}
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		b1 = (Button) v.findViewById(R.id.button_rda2);
		b1.setTransformationMethod(null);
		String status2 = "";
		if (RadarSites.isSiteUp(mSql,closest[1])) {
			status2 = ""; 
		} else {
			status2 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		parms = RadarSites.getSiteParameters(mSql, closest[1]);
		rda = String.format(Locale.US, "%s%s %s %s", parms[0],status2,parms[1],parms[2]);
		toofar2 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		if (toofar2) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[1];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value +" "+result );
					if (toofar2) {
						notifyTooFar();
					}
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		b1 = (Button) v.findViewById(R.id.button_rda3);
		b1.setTransformationMethod(null);
		String status3 = "";
		if (RadarSites.isSiteUp(mSql,closest[2])) {
			status3 = ""; 
		} else {
			status3 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		parms = RadarSites.getSiteParameters(mSql, closest[2]);
		rda = String.format(Locale.US, "%s%s %s %s", parms[0],status3,parms[1],parms[2]);
		toofar3 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		if (toofar3) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[2];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value+" "+result );
					if (toofar3) {
						notifyTooFar();
					}
					
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		b1 = (Button) v.findViewById(R.id.button_rda4);
		b1.setTransformationMethod(null);
		String status4 = "";
		if (RadarSites.isSiteUp(mSql,closest[3])) {
			status4 = ""; 
		} else {
			status4 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		parms = RadarSites.getSiteParameters(mSql, closest[3]);
		rda = String.format(Locale.US, "%s%s %s %s", parms[0],status4,parms[1],parms[2]);
		toofar4 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		if (toofar4) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[3];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value+" "+result  );
					if (toofar4) {
						notifyTooFar();
					}
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		b1 = (Button) v.findViewById(R.id.button_rda5);
		b1.setTransformationMethod(null);
		String status5 = "";
		if (RadarSites.isSiteUp(mSql,closest[4])) {
			status5 = "";
		} else {
			status5 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		
		
		parms = RadarSites.getSiteParameters(mSql, closest[4]);
		
		rda = String.format(Locale.US, "%s%s %s %s", parms[0],status5,parms[1],parms[2]);
		toofar5 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		if (toofar5) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[4];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value+" "+result  );
					if (toofar5) {
						notifyTooFar();
					}
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		b1 = (Button) v.findViewById(R.id.button_rda6);
		b1.setTransformationMethod(null);
		String status6 = "";
		if (RadarSites.isSiteUp(mSql,closest[5])) {
			status6 = ""; 
		} else {
			status6 = mStatDown;
			b1.setTextColor(Color.RED);
		}
		parms = RadarSites.getSiteParameters(mSql, closest[5]);
		
		rda = String.format(Locale.US, "%s%s %s %s", parms[0],status6,parms[1],parms[2]);
		toofar6 = tooFar(parms[3],parms[4], mLocation, parms[0]);
		if (toofar6) {
			b1.setTextColor(cColorTooFar);
		}
		b1.setText(rda);
		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String result = closest[5];
				if (result == null) {
					result = "KTLX";
				}
				if (result.length() >= 4) {
					String value = result.substring(0, 4);
					mListener.onSelection(value, mLocation);
					Log.v(mLogTag, "Selected new RDA: "+value+" "+result  );
					if (toofar6) {
						notifyTooFar();
					}
					if (RadarSites.validateRdaId(mSql, value)) {
						dismissselector();
					}
				}
			}

		});
		/*****************************************************/
		return v;
	}
	/**
	 * Shows a short toast through the main activity, so mRm must be set.
	 */
	private void notifyTooFar() {
		 mRm.sendShortToast(getString(R.string.too_far_from_radar));
	}
	
	
	/**
	 * Returns true when the coordinates cannot be parsed. Otherwise the range limit depends on the
	 * type: type 0 sites are too far beyond 460 km, and type 1 sites beyond 135 km, so 200 km is
	 * too far only for type 1. Any other type is never too far. The limits are strict, so exactly
	 * 460 km is still in range for type 0.
	 */
	boolean tooFar(String radlat, String radlon, Location pan, String site) {
		Location radloc;
		
		try {
			radloc = new Location("");
			double lat = Double.parseDouble(radlat);
			double lon = Double.parseDouble(radlon);
			radloc.setLatitude(lat);
			radloc.setLongitude(lon);
			
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		int type = RadarSites.getRadarType(mSql, site);
		// Range limit in km depends on the radar type
		return(calcDistance(radloc, pan) > 460.00 && type == 0 ? true :
			   calcDistance(radloc, pan) > 135.00 && type == 1 ? true :
			   false	   		
			);
	}
	/**
	 * Location.distanceTo gives meters as a float, and dividing by 1000 gives kilometers. For
	 * example, 460500 m becomes 460.5, which is too far for type 0.
	 */
	double calcDistance(Location radar, Location pan) {
	    float distmeters = radar.distanceTo(pan);
		return distmeters/1000;
	}
	private void populateRadarList() {
		Location panloc = new Location("");
		int idx       = 0;
		long status = 0;
		String stat = "";
		// Rows come ordered by type, so the list groups sites by type until the Validator re-sorts
		// it.
		String query = String.format(Locale.US,"SELECT * FROM RDAINFO order by type asc");
		Cursor cur = mSql.rawQuery(query);
		
		if (cur != null) {
			int count = cur.getCount();
			// The array is sized from getCount, so every row fills exactly one slot through idx.
			sites = new String[count];
			while(cur.moveToNext()) {
				stat = "";
				// lastTimeStamp is compared against the current time in seconds. If now is 10000
				// s, the cutoff is 8500, so a timestamp of 8400 is marked down and 8600 is not.
				status = cur.getLong(cur.getColumnIndex("lastTimeStamp"));
				// Sites without data in the last 1500 seconds are marked down
				if (status < (System.currentTimeMillis()/1000) - (1500)) {
					stat = mStatDown;
				}
				// Entry layout is id, optional down marker, name, state. The autocomplete handler
				// relies on the id being the first 4 characters.
				sites[idx] = String.format(Locale.US, "%s%s %s %s", 
						cur.getString(cur.getColumnIndex("id")),stat,cur.getString(cur.getColumnIndex("name")), 
						cur.getString(cur.getColumnIndex("state")));
				idx++;		
			}
			try {
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * When the autocomplete box loses focus, triggers the box's validation, which calls Validator.
     */
    class FocusListener implements OnFocusChangeListener {

		public void onFocusChange(View v, boolean hasFocus) {
			Log.v("Test", "Focus changed");
			if (v.getId() == R.id.radarAutoComplete && !hasFocus) {
				Log.v("Test", "Performing validation");
				((AutoCompleteTextView) v).performValidation();
			}
		}

	}

	/**
	 * Checks the box text against the site entries and replaces text that matches no entry.
	 */
	class Validator implements AutoCompleteTextView.Validator {

		/**
		 * Binary search needs a sorted array, so sites is sorted first, in place. Only an exact
		 * match of a whole entry, marker included, counts as valid.
		 */
		public boolean isValid(CharSequence text) {
			Log.v("Test", "Checking if valid: "+ text);
			Arrays.sort( sites );
			
			if (Arrays.binarySearch(sites, text.toString()) >= 0) {
				return true;
			} 
			return false;
		}

		/**
		 * Scans the current order of sites and returns the first entry that begins with the typed
		 * text. If no entry matches, it returns an empty string, which clears the box.
		 */
		public CharSequence fixText(CharSequence invalidText) {

			Log.v("Test", "Returning fixed text");

			/*
			 * Returns: the first site starting with the text or an empty string
			 */
			for (int ii=0; ii<sites.length; ii++) {
				if (sites[ii].startsWith(invalidText.toString())) {
					return sites[ii];
				} else {
					Log.v(mLogTag, "Fixed Text: " + sites[ii]);
				}
			}
			return "";
		}

	}	
	

	

}
