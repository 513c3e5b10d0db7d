/*
 * Shows a transparent popup at the top of the screen describing a tapped point on the radar,
 * filled from a Bundle of keyed values supplied by the caller. onCreate inflates the layout and
 * then populateTextFields reads the bundle section by section. Each section either fills its title
 * and text views or hides its row with GONE, depending on a validity flag or threshold. The metric
 * flag switches units, and the bearing flag decides whether ToDirName turns degrees into compass
 * names. Clicking the content hands the same bundle back through TapDialogReadyListener and
 * dismisses, and every touch also dismisses.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.BradaNex.Radar.Full.ProductUnits;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TapDialog extends Dialog {

	private String name;
	/**
	 * Callback that receives the unchanged data bundle when the content is clicked.
	 */
	private TapDialogReadyListener TapDialogReadyListener;
	ScrollView bmImage;
	private Bundle databundle;
	RadarMain rm;
	/**
	 * When true, bearings and motion are shown as compass names from ToDirName; when false, as
	 * whole degrees with a degree sign.
	 */
	private boolean tap_direction;
	private float density;

	private static final int colorYellow = 0xFFFFFF00;
	private static final int colorOrange = 0xFFCCCC00;
	private static final int colorWhite = 0xFFFFFFFF;
	private static final int colorError = 0xFFFF0000;

	String filename;
	private boolean CONUSENABLED;
	int productCode;

	private static String LOG_TAG = TapDialog.class.getSimpleName();
	private static boolean verbose = false;

	/**
	 * The context must be a RadarMain, since it is cast to one here. The transparent tap theme and
	 * top gravity place the popup at the top of the screen, and a tap outside it cancels it.
	 */
	public TapDialog(Context context, String name, TapDialogReadyListener TapDialogReadyListener, Bundle TapDialogBundle,
			boolean bearing) {
		super(context, R.style.Theme_Transparent_Tap);
		this.rm = (RadarMain) context;
		this.name = name;
		this.TapDialogReadyListener = TapDialogReadyListener;
		this.databundle = TapDialogBundle;
		this.tap_direction = bearing;
		this.setCanceledOnTouchOutside(true);
		filename = String.format(Locale.getDefault(), "/tmp/tapdata.dat");
		getWindow().setGravity(Gravity.TOP);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
		}
		dismiss();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (verbose)
			Log.d(LOG_TAG, "onCreate");
		// The layout must be set before populateTextFields, because that method looks up each view
		// by id.
		setContentView(R.layout.tapdatapopup);
		bmImage = (ScrollView) findViewById(R.id.tapdataroot);
		populateTextFields();
		// Clicking the scrolling root returns the bundle to the listener and closes the popup.
		bmImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickColorTable(v);
			}
		});
	}

	/**
	 * Passes the bundle held since construction to the listener, then dismisses; the clicked view
	 * is not used.
	 */
	public void onClickColorTable(View view) {
		TapDialogReadyListener.ready(databundle);
		if (verbose)
			Log.d(LOG_TAG, "Listener hit in " + LOG_TAG);
		this.dismiss();
	}

	/**
	 * Walks the bundle in a fixed order: warning, tap location, distance from the radar, distance
	 * from the user, user location, beam height, storm ID, max reflectivity, motion, hail, meso,
	 * SN info, storm reports and nearby cities. Each section is shown when its flag or threshold
	 * passes. Otherwise its container is set to GONE, so rows without data take no space.
	 */
	private void populateTextFields() {

		int Pad = (int) (10 * density);
		int posPad = (int) (5 * density);
		int barLength = (int) ((360 * density) + (2 * Pad));
		int barHeight = (int) ((200 * density) + (2 * posPad));

		ProductUnits pu = new ProductUnits();

		// With no bundle only the title changes, to an error text in red; every other row keeps
		// its layout defaults.
		if (databundle == null) {

			TextView tv = (TextView) findViewById(R.id.rdaTitle);
			tv.setText("Error A01");
			tv.setTextColor(colorError);

		} else {

			// Selects kilometres, metres and km/h instead of nautical miles, feet and knots in
			// every section below.
			boolean metric = databundle.getBoolean("METRIC");

			// And add the RDA

			TextView tv = (TextView) findViewById(R.id.rdaTitle);
			tv.setText("Tap Data - " + databundle.getString("RDA"));
			tv.setTextColor(colorWhite);

			// Now add warnings

			if (databundle.getBoolean("WARNINGVALID") == true) {

				// Create a variable for the number of warnings
				int numwarnings = databundle.getInt("NUMWARNINGS");

				// Now define the number of tags for warning parameters
				String[] wetn = new String[numwarnings];
				// Keys are indexed from zero, e.g. WARNTYPE0 and WARNINGEXPIRY0 for the first
				// warning.
				String[] wexpiry = new String[numwarnings];

				// Now loop over all warnings and set the string
				for (int ii = 0; ii < numwarnings; ii++) {

					// Get expiry string for later ready to set
					wexpiry[ii] = "WARNINGEXPIRY" + String.valueOf(ii);
					wetn[ii] = "WARNTYPE" + String.valueOf(ii);
					// Each WARNTYPE key must be present, since equals is called on its value.
					if (databundle.getString(wetn[ii]).equals("TOR") || databundle.getString(wetn[ii]).equals("SVR")
							|| databundle.getString(wetn[ii]).equals("SMW")
							|| databundle.getString(wetn[ii]).equals("SPS")
							|| databundle.getString(wetn[ii]).equals("FFW")) {

					}

					// Every pass writes into the same two views, so with several warnings only the
					// last one's expiry stays visible.
					tv = (TextView) findViewById(R.id.titleWarning);
					tv.setText("Warning");

					// The stored expiry is in seconds since the epoch and is scaled to
					// milliseconds for Date, e.g. 1000 becomes 1000000 ms.
					Date arrivalTime = new Date(databundle.getLong(wexpiry[ii]) * 1000L);
					// Hours and minutes in 24-hour form, followed directly by the zone
					// abbreviation, using the device's default time zone.
					SimpleDateFormat jdf = new SimpleDateFormat("HH:mmz", Locale.US);
					String aT = jdf.format(arrivalTime);

					tv = (TextView) findViewById(R.id.textWarning);
					tv.setText(String.format(Locale.getDefault(),"Valid until %s", aT));

				} // End for numwarnings

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowWarning);
				ll.setVisibility(View.GONE);

			}

			if (databundle.getBoolean("TAPLOCVALID") == true) {

				// Set tap location
				tv = (TextView) findViewById(R.id.titleLocation);
				tv.setText(String.format(Locale.getDefault(),"Location"));

				tv = (TextView) findViewById(R.id.textLocation);

				// Three decimals of latitude, then longitude, separated by a slash.
				tv.setText(String.format(Locale.getDefault(),"%.3f/%.3f", databundle.getDouble("TAPLOCLAT"),
						databundle.getDouble("TAPLOCLON")));

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowLocation);
				ll.setVisibility(View.GONE);

			}

			// The row is also hidden when RDATYPE is 10, even if the distance is valid.
			if ((databundle.getBoolean("RDADISTVALID") == true) && (databundle.getInt("RDATYPE") != 10)) {
				tv = (TextView) findViewById(R.id.titleFromRda);
				tv.setText(String.format(Locale.getDefault(),"From RDA "));

				// In compass mode the bearing is named, e.g. a bearing of 200 shows as SSW.
				if (tap_direction == true) {
					if (metric == true) {
						tv = (TextView) findViewById(R.id.textFromRda);
						// RDADIST is held in nautical miles; multiplying by 1.852 gives
						// kilometres, e.g. 10 NM shows as 18.5 km.
						tv.setText(String.format(Locale.getDefault(),"%.1f km %s",
								databundle.getDouble("RDADIST") * 1.852,
								ToDirName(databundle.getDouble("RDABEAR"))));

					} else {
						tv = (TextView) findViewById(R.id.textFromRda);
						tv.setText(String.format(Locale.getDefault(),"%.1f NM %s", databundle.getDouble("RDADIST"),
								ToDirName(databundle.getDouble("RDABEAR"))));
					}
				} else {
					if (metric == true) {
						tv = (TextView) findViewById(R.id.textFromRda);
						// Degrees come first, then distance, e.g. bearing 45.4 and 10 NM give
						// 45°/18.5 km.
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.1f km", databundle.getDouble("RDABEAR"),
								'\u00B0', databundle.getDouble("RDADIST") * 1.852));

					} else {
						tv = (TextView) findViewById(R.id.textFromRda);
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.1f NM", databundle.getDouble("RDABEAR"),
								'\u00B0', databundle.getDouble("RDADIST")));
					}
				}

			} else {
				LinearLayout ll = (LinearLayout) findViewById(R.id.windowFromRda);
				ll.setVisibility(View.GONE);

			}

			// Same layout as the radar row, using MYDIST and MYBEAR, but without the RDATYPE
			// exclusion.
			if (databundle.getBoolean("MYDISTVALID") == true) {
				tv = (TextView) findViewById(R.id.titleFromMe);
				tv.setText(String.format(Locale.getDefault(),"From Me "));

				if (tap_direction == true) {
					if (metric == true) {
						tv = (TextView) findViewById(R.id.textFromMe);
						tv.setText(String.format(Locale.getDefault(),"%.1f km %s", databundle.getDouble("MYDIST") * 1.852,
								ToDirName(databundle.getDouble("MYBEAR"))));
					} else {
						tv = (TextView) findViewById(R.id.textFromMe);
						tv.setText(String.format(Locale.getDefault(),"%.1f NM %s", databundle.getDouble("MYDIST"),
								ToDirName(databundle.getDouble("MYBEAR"))));
					}
				} else {

					if (metric == true) {
						tv = (TextView) findViewById(R.id.textFromMe);
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.1f km", databundle.getDouble("MYBEAR"),
								'\u00B0', databundle.getDouble("MYDIST") * 1.852));
					} else {
						tv = (TextView) findViewById(R.id.textFromMe);
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.1f NM", databundle.getDouble("MYBEAR"),
								'\u00B0', databundle.getDouble("MYDIST")));
					}
				}

			} else {
				LinearLayout ll = (LinearLayout) findViewById(R.id.windowFromMe);
				ll.setVisibility(View.GONE);
			}

			if (databundle.getBoolean("MYLOCVALID") == true) {
				tv = (TextView) findViewById(R.id.titleMyLoc);
				tv.setText(String.format(Locale.getDefault(),"My Loc "));
				tv = (TextView) findViewById(R.id.textMyLoc);
				tv.setText(String.format(Locale.getDefault(),"%.3f/%.3f", databundle.getDouble("MYLAT"),
						databundle.getDouble("MYLON")));

			} else {
				LinearLayout ll = (LinearLayout) findViewById(R.id.windowMyLocation);
				ll.setVisibility(View.GONE);
			}

			// Like the radar distance row, this row is hidden when RDATYPE is 10.
			if ((databundle.getBoolean("BEAMHEIGHTVALID") == true) && (databundle.getInt("RDATYPE") != 10)) {
				// Beam height
				tv = (TextView) findViewById(R.id.titleBeamHt);
				tv.setText(String.format(Locale.getDefault(),"Beam Ht "));

				if (metric) {
					tv = (TextView) findViewById(R.id.textBeamHt);
					// Heights are held in feet; dividing by 3.281 gives metres, e.g. 3281 ft shows
					// as 1000.
					tv.setText(String.format(Locale.getDefault(),"%.0f'm MSL %.0fm AGL ", databundle.getDouble("BEAMHEIGHTMSL") / 3.281,
							databundle.getDouble("BEAMHEIGHTAGL") / 3.281));
				} else {
					tv = (TextView) findViewById(R.id.textBeamHt);
					tv.setText(String.format(Locale.getDefault(),"%.0f' MSL %.0f' AGL", databundle.getDouble("BEAMHEIGHTMSL"),
							databundle.getDouble("BEAMHEIGHTAGL")));

				}

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowBeamHt);
				ll.setVisibility(View.GONE);

			}

			if (databundle.getBoolean("VALID") == true) {

				tv = (TextView) findViewById(R.id.titleStormID);
				tv.setText(String.format(Locale.getDefault(),"Storm ID "));
				tv = (TextView) findViewById(R.id.textStormID);
				tv.setText(databundle.getString("ID"));

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowStormID);
				ll.setVisibility(View.GONE);

			}

			// A MAXDBZ of zero hides the row. An absent key hides it too, since getShort then
			// returns 0.
			if (databundle.getShort("MAXDBZ") != 0) {

				String maxreflstring = "";
				tv = (TextView) findViewById(R.id.titleMaxRefl);
				tv.setText(String.format(Locale.getDefault(),"Max Refl"));

				if (metric) {
					// ET is multiplied by 1000 to give feet, e.g. ET 35.0 gives 35000 ft, or 10668
					// m after dividing by 3.281.
					maxreflstring += (String.format(Locale.getDefault(),"%d dBZ @ %.0fm ", databundle.getShort("MAXDBZ"), 1000
							* databundle.getFloat("ET") / 3.281));
				} else {
					maxreflstring += (String.format(Locale.getDefault(),"%d dBZ @ %.0f '", databundle.getShort("MAXDBZ"), 1000
							* databundle.getFloat("ET")));
				}
				tv = (TextView) findViewById(R.id.textMaxRefl);
				tv.setText(maxreflstring);

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowMaxRefl);
				ll.setVisibility(View.GONE);

			}

			// The row shows only when both direction and speed are nonzero, so a direction of
			// exactly 0 hides it even with a speed.
			if ((databundle.getFloat("DIR") != 0) && (databundle.getFloat("SPD") != 0)) {

				// In compass mode the title is set to Motion; in degree mode the title is left as
				// the layout gives it.
				if (tap_direction == true) {

					tv = (TextView) findViewById(R.id.titleMotion);
					tv.setText("Motion");

					if (metric) {
						tv = (TextView) findViewById(R.id.textMotion);
						// DIR is treated as a from-direction, so 180 is added to name where the
						// storm goes. E.g. DIR 250 becomes 430, which ToDirName wraps to 70, ENE.
						tv.setText(String.format(Locale.getDefault(),"TO %s @ %.0f kmh",
								ToDirName(databundle.getFloat("DIR") + 180), databundle.getFloat("SPD") * 1.852));

					} else {
						tv = (TextView) findViewById(R.id.textMotion);
						tv.setText(String.format(Locale.getDefault(),"TO %s @ %.0f KT",
								ToDirName(databundle.getFloat("DIR") + 180), databundle.getFloat("SPD")));

					}

				} else { // FROM

					if (metric) {
						tv = (TextView) findViewById(R.id.textMotion);
						// Degree mode shows the raw from-direction, e.g. 250°/28 kmh for DIR 250
						// and SPD 15.
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.0f kmh", databundle.getFloat("DIR"), '\u00B0',
								databundle.getFloat("SPD") * 1.852));

					} else {
						tv = (TextView) findViewById(R.id.textMotion);
						tv.setText(String.format(Locale.getDefault(),"%.0f%c/%.0f KT", databundle.getFloat("DIR"), '\u00B0',
								databundle.getFloat("SPD")));
					}
				}
			} else {
				LinearLayout ll = (LinearLayout) findViewById(R.id.windowMotion);
				ll.setVisibility(View.GONE);
			}

			// Hail needs its valid flag and a probability of at least 30; POH 29 hides the row.
			if ((databundle.getBoolean("HAILVALID") == true) && (databundle.getShort("POH") >= 30)) {
				tv = (TextView) findViewById(R.id.titleHail);
				tv.setText("Hail");

				if (metric) {
					tv = (TextView) findViewById(R.id.textHail);
					// MESH is text in inches. It is trimmed and parsed, so a non-numeric value
					// throws NumberFormatException, and then multiplied by 25.4 for millimetres,
					// e.g. "1.00" gives 25.4mm.
					tv.setText(
							String.format("MESH %smm POH %d%c", 25.4 * Float.parseFloat(databundle.getString("MESH").trim()),
									databundle.getShort("POH"), '%'));
				} else {
					tv = (TextView) findViewById(R.id.textHail);
					// Imperial mode shows the MESH text as given, followed by an inch mark.
					tv.setText(String.format(Locale.getDefault(),"MESH %s\" POH %d%c", databundle.getString("MESH"),
							databundle.getShort("POH"), '%'));
				}

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowHail);
				ll.setVisibility(View.GONE);

			}

			// A missing TYPEDESC hides the row. The literal text "null" skips filling the row but
			// leaves it visible.
			if ((databundle.getBoolean("MESOVALID") == true) && (databundle.getString("TYPEDESC") != null)) {

				if (!(databundle.getString("TYPEDESC").equals("null"))) {

					tv = (TextView) findViewById(R.id.titleMeso);
					tv.setText("MESO");
					tv = (TextView) findViewById(R.id.textMeso);
					tv.setText(String.format(Locale.getDefault(),"%s", databundle.getString("TYPEDESC")));

				}

			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowMeso);
				ll.setVisibility(View.GONE);

			}

			// Same rule as the meso row, applied to SNINFO.
			if ((databundle.getBoolean("SNVALID") == true) && (databundle.getString("SNINFO") != null)) {

				if (!(databundle.getString("SNINFO").equals("null"))) {

					tv = (TextView) findViewById(R.id.titleSn);
					tv.setText("SNINFO");
					tv = (TextView) findViewById(R.id.textSn);
					tv.setText(String.format(Locale.getDefault(),"%s", databundle.getString("SNINFO")));

				}
			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowSn);
				ll.setVisibility(View.GONE);

			}

			// Storm reports (LSR)

			if ((databundle.getBoolean("LSRVALID") == true) && (databundle.getString("LSRPHENOM") != null)
					&& (databundle.getString("LSRMAGNITUDE") != null)) {

				String lsrtext;
				// E.g. the type FUNNEL CLOUD (12 chars) with the magnitude 2.00 INCH (9) totals
				// 21, which is over 15, so only the type is shown.
				String lsrtype = databundle.getString("LSRPHENOM");
				String lsrmag = databundle.getString("LSRMAGNITUDE");

				// If the phenom and mag are both long, just print the phenom

				if ((lsrtype.length() + lsrmag.length()) > 15)
					lsrmag = "";

				// Trimming runs after the combined check, so a long type has already lost its
				// magnitude. A type over 15 chars keeps its first 14 plus an ellipsis, so 20 chars
				// become 17.
				if (lsrtype.length() > 15)
					lsrtype = lsrtype.substring(0, 14) + "...";

				// With an empty magnitude the text ends in a trailing space.
				lsrtext = String.format(Locale.getDefault(),"%s %s", lsrtype, lsrmag);

				if (lsrtext != null) {

					tv = (TextView) findViewById(R.id.titleLsr);
					tv.setText("Storm Rpt");
					tv = (TextView) findViewById(R.id.textLsr);
					tv.setText(lsrtext);

				}
			} else {

				LinearLayout ll = (LinearLayout) findViewById(R.id.windowlsr);
				ll.setVisibility(View.GONE);

			}

			// Cities are read from the keys CITY0 up to CITY(NUMCITIES-1). A missing key is
			// skipped, and each city found gets its own line.
			if (databundle.getBoolean("CITIESVALID")) {

				// Read city data

				int numcities = databundle.getInt("NUMCITIES");

				String[] cityvariable = new String[numcities];
				String citytext;
				String allcities = "";

				tv = (TextView) findViewById(R.id.titleCities);
				tv.setText("Nearby cities");
				tv = (TextView) findViewById(R.id.textCities);

				for (int ii = 0; ii < numcities; ii++) {

					// Locale.US keeps the index in ASCII digits, so the key matches however the
					// device locale writes numbers.
					cityvariable[ii] = String.format(Locale.US,"CITY%d", ii);
					citytext = databundle.getString(cityvariable[ii]);

					// Skip cities that are missing from the bundle

					if (citytext != null)
						allcities = allcities + citytext + "\n";

				}
				;

				tv.setText(allcities);

			} else {

				// Cities not valid, hide both views
				TextView tvi = (TextView) findViewById(R.id.titleCities);
				// The cities title and text are two separate views rather than one container, so
				// each is hidden on its own.
				tvi.setVisibility(View.GONE);
				TextView tvc = (TextView) findViewById(R.id.textCities);
				tvc.setVisibility(View.GONE);

			}

		} // End if data is not null

	} // End of populate textviews

	/**
	 * Maps a bearing in degrees to one of 16 compass points, each a 22.5-degree sector centred on
	 * its point; e.g. 200 falls in 191.25–213.75 and gives SSW. Only one 360 shift is applied each
	 * way. So 370 becomes 10 (N) and -20 becomes 340 (NNW), but values above 720 or below -360
	 * match no sector and return UNK.
	 */
	private String ToDirName(double d)

	{

		String direction = "UNK";

		// Check if the value is >360, of so, rejig it

		if (d > 360)
			d -= 360;

		// Also, check if value is below zero, if so, also re-jig
		if (d < 0)
			d += 360;

		// N is split into two ranges: below 11.25, and from 348.75 up to 360 inclusive.
		if ((d >= 0) && (d < 11.25))
			direction = "N";
		else if ((d >= 11.25) && (d < 33.75))
			direction = "NNE";
		else if ((d >= 33.75) && (d < 56.25))
			direction = "NE";
		else if ((d >= 56.25) && (d < 78.75))
			direction = "ENE";
		else if ((d >= 78.75) && (d < 101.25))
			direction = "E";
		else if ((d >= 101.25) && (d < 123.75))
			direction = "ESE";
		else if ((d >= 123.75) && (d < 146.25))
			direction = "SE";
		else if ((d >= 146.25) && (d < 168.75))
			direction = "SSE";
		else if ((d >= 168.75) && (d < 191.25))
			direction = "S";
		else if ((d >= 191.25) && (d < 213.75))
			direction = "SSW";
		else if ((d >= 213.75) && (d < 236.25))
			direction = "SW";
		else if ((d >= 236.25) && (d < 258.75))
			direction = "WSW";
		else if ((d >= 258.75) && (d < 281.25))
			direction = "W";
		else if ((d >= 281.25) && (d < 303.75))
			direction = "WNW";
		else if ((d >= 303.75) && (d < 326.25))
			direction = "NW";
		else if ((d >= 326.25) && (d < 348.75))
			direction = "NNW";
		else if ((d >= 348.75) && (d <= 360))
			direction = "N";

		return direction;

	}

	/**
	 * Implemented by the caller to get the bundle back when the popup content is clicked.
	 */
	public interface TapDialogReadyListener {
		public void ready(Bundle databundle);
	}

	/**
	 * Click handler doing the same as onClickColorTable, naming the outer dialog explicitly for
	 * dismiss.
	 */
	private class OKListener implements android.view.View.OnClickListener {

		public void onClick(View v) {

			TapDialogReadyListener.ready(databundle);
			if (verbose)
				Log.d(LOG_TAG, "Listener hit in " + LOG_TAG);
			TapDialog.this.dismiss();

		}

	}

}
