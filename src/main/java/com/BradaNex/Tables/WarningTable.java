/*
 * Shows the active warnings held in the local database as a sortable list of rows, each with an
 * expiry time, an icon, a type label and an office location. onCreate reads the server URL and
 * user coordinates from the launching intent, shows a spinner and starts a TablePopulator, whose
 * background thread runs FillDataThread to query the database and build each row; rows are
 * attached on the UI thread through UpdateUI, and the spinner is cancelled when the task ends. The
 * arrays prodwfo, prodetn, prodtype and warninglocation are indexed by row position and read later
 * by the click listeners. Tapping a type opens the warning product in a web view, and tapping a
 * location returns that warning's coordinates as the activity result. Once layout is done,
 * resetAlignment sizes the header buttons to the measured row columns.
 */
package com.BradaNex.Tables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.OnScreenButtons.OnScreenAttributes;
import com.BradaNex.Radar.Full.PYKL3Application;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Radar.Overlays.WarningPlotter;
import com.BradaNex.Sql.GisSqlManager;
import com.BradaNex.Sql.SqlManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WarningTable extends Activity {
	private static final boolean mVerbose = false;

	/**
	 * Shared by every row: the constructor gives it 10-pixel margins on all sides, and UpdateUI
	 * uses it both as the row's own params and when adding the row to the table.
	 */
	LinearLayout.LayoutParams tableRowParams = new LinearLayout.LayoutParams
			(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);	

	private String warnings_url;
	public  int lsr_expiration_time;
	LinearLayout tl;
	Button b_type, b_wfo, b_expiry, b_distance;
	private int   iconWidth;
	/**
	 * Set from the cursor count in FillDataThread; while it is zero, resetAlignment does nothing
	 * and the header buttons keep their layout sizes.
	 */
	private int warningCount;
	/**
	 * Flipped after each row to alternate backgrounds; every sort button resets it to false, so
	 * the first row of each fill gets tableBackground2.
	 */
	private boolean bgcolortoggle;
	/**
	 * Entries match the cursor position, which is also the row's view id and the index captured by
	 * that row's click listeners; reallocated on each non-empty fill.
	 */
	Location[] warninglocation;
	private String[] prodwfo;
	private int[] prodetn;
	private int[] prodtype;
	private SqlManager sql;
	GisSqlManager dbgis;
	private ProgressDialog spinnerDialog;
	int[] widths;


	private String warning_url;
	private String mLogTag = WarningTable.class.getSimpleName();
	private Location userLocation;
	private int width;
	RadarMain rm;

	public WarningTable() {
		int leftMargin=10;
		int topMargin=10;
		int rightMargin=10; 
		int bottomMargin=10;
		tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warninglist);
		ShowSpinner(getString(R.string.gathering_data));
				
		// The launching intent must carry extras, because getExtras is dereferenced directly;
		// missing USERLAT or USERLON values read as 0.0.
		Bundle b = getIntent().getExtras();
		warning_url = b.getString("warningserver");
		userLocation = new Location("");
		userLocation.setLatitude(b.getDouble("USERLAT"));
		userLocation.setLongitude(b.getDouble("USERLON"));

		PYKL3Application app = (PYKL3Application)getApplication();
		dbgis = app.mgissql;

		b_type = (Button) findViewById(R.id.b_type);
		b_wfo = (Button) findViewById(R.id.b_wfo);
		b_expiry = (Button) findViewById(R.id.b_expiry);
		b_distance = new Button(this);
		
		setTitle(R.string.active_warnings);
		sql = new SqlManager(this);
		// lastsort starts empty, so this first fill is sorted by type in ascending order.
		FillData("type");

		// Each sort button clears the rows and refills; pressing the same button again reverses
		// the order through the lastsort check in FillDataThread.
		b_type.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				bgcolortoggle=false;
				ClearTable(); 
				FillData("type"); } 
		} ); 
		b_wfo.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				bgcolortoggle=false;
				ClearTable();
				FillData("wfo"); } 
		} ); 
		b_expiry.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				bgcolortoggle=false;
				ClearTable(); 
				FillData("expiry"); } 
		} ); 
		b_distance.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				bgcolortoggle=false;
				ClearTable();
				FillData("distance"); } 
		} ); 
	}

	/**
	 * Closes the database before finishing; no result is set here, so the caller sees the default
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if (sql !=null) {
			sql.closeDb();
		}
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		 // Column widths exist only after layout, so the header is realigned when the window gains
		 // focus, by which time the rows have been measured.
		 super.onWindowFocusChanged(hasFocus);
	      resetAlignment();
	 }


	// Sizes the header buttons to match the column widths of the first table row
	private void resetAlignment() {
		if (warningCount>0) {	
			tl.getChildCount();
			// Only the first row is measured; every row gets the same fixed-em text widths and
			// weights, so it stands for the others.
			LinearLayout row = (LinearLayout)tl.getChildAt(0);
			if (row != null) {
			int colnum = row.getChildCount();
			// The array is new on each call, so every entry starts at 0 and max simply takes the
			// column's measured width.
			widths = new int[colnum];
				for (int i=0;i<colnum;i++) {
					View col = row.getChildAt(i);
					if (widths[i]>=0) {
						widths[i] = (int) max(col.getWidth(),widths[i]);
					}
					// Column 1 is the icon ImageView, following the add order tva, tvz, tvb, tvc
					// in UpdateUI.
					if (i==1) {
						ImageView iv = (ImageView)col;
						iv.getDrawable().getIntrinsicWidth();
						widths[i] = (int) max(col.getWidth(), widths[i]);
					}
				}		

				Point size = new Point();
				getWindowManager().getDefaultDisplay().getSize(size);
				width = size.x;
				int height = b_expiry.getHeight();
				// The expiry button spans the time column, the type button spans icon plus type,
				// and the office button spans location. Example: widths 200, 60, 180, 300 on a
				// 1080-pixel screen sum to 740, so widths[3] becomes 1080 - 440 = 640 and fills
				// the rest.
				if (widths.length==4) {
					b_expiry.setLayoutParams(new LinearLayout.LayoutParams(widths[0], height));
					b_type.setLayoutParams(new LinearLayout.LayoutParams(widths[1]+widths[2], height));
					int sumwidth = widths[0] + widths[1] + widths[2] + widths[3];

					if (sumwidth<width) {
						widths[3]= width-(widths[0] + widths[1] + widths[2]);
					}

					b_wfo.setLayoutParams(new LinearLayout.LayoutParams(widths[3], height));
				}
			}
		}
	}

	/**
	 * Empties each row of its views and removes the row containers from the table.
	 */
	private void ClearTable() {
		// Looks the table up by id rather than using the tl field, which is only assigned once a
		// fill has run.
		LinearLayout tl = (LinearLayout) findViewById(R.id.warningtableheader);
		for (int i=0;i<tl.getChildCount();i++) {
			LinearLayout row = (LinearLayout)tl.getChildAt(i);
			row.removeAllViews();
		}
		tl.removeAllViews();
	}

	private void FillData(String order) {
		// The query and view building run off the UI thread; each row is then posted back through
		// UpdateUI.
		new TablePopulator().execute(order);
	}

	String lastsort="";
	boolean inverted = false;
	/**
	 * Repeating the last order flips direction, and a new order resets to ascending. Example:
	 * type, type, wfo gives ascending, descending, ascending.
	 */
	private void FillDataThread(String order) {		
		if (lastsort.equals(order))  {
			inverted=!inverted;
		} else {
			inverted = false;
		}

		long l = System.currentTimeMillis()/1000;
		l -= lsr_expiration_time*3600;
		lastsort=order;
		try {
			String query=null;

			// Each order joins warnings to office codes; for wfo only the state key reverses when
			// inverted, while city and ETN stay ascending.
			if (order.equals("type")) {
				if (inverted) {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY priority DESC;", order);
				} else {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY priority ASC;", order);		
				}
			} 
			if (order.equals("expiry")) {
				if (inverted) {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY expiryepoch DESC;", order);
				} else {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY expiryepoch ASC;", order);
				}
			}
			if (order.equals("wfo")) {
				if (inverted) {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY WFOCODES.State DESC, WFOCODES.city ASC,ETN ASC;", order);
				} else {
					query = String.format(Locale.US,  "SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id ORDER BY WFOCODES.state ASC, WFOCODES.city ASC,ETN ASC;", order);
				}
			}

			Cursor cur=null;
			cur = sql.db.rawQuery(query, new String[] {});


			tl = (LinearLayout) findViewById(R.id.warningtableheader);
			warningCount = cur.getCount();
			Log.d(mLogTag,"Warning Count "+warningCount);
			// An empty result gets one placeholder row with index -1, so AddRow attaches no click
			// listeners; its type text "in" matches no icon keyword, so the icon column is empty.
			if (warningCount==0) {
				Log.d(mLogTag,"No Warnings");
				tr = new LinearLayout[1];
				tr[0] = new LinearLayout(this);
				AddRow(tl,tr[0],"None","in","effect",width,"",0,0,-1);
				try {
					cur.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				tr = new LinearLayout[warningCount];
				prodwfo = new String[warningCount];
				warninglocation = new Location[warningCount];
				prodetn = new int[warningCount];
				prodtype = new int[warningCount];

				int count = 0;
				// The parallel arrays for this position are filled before AddRow, and the
				// listeners read them only when tapped, so setting the location after AddRow still
				// reaches them.
				while (cur.moveToNext()) {
					LinearLayout trs = new LinearLayout(this);
					tr[count] = trs;
					Location locs = new Location("");
					warninglocation[count]=locs;
					String w = cur.getString(cur.getColumnIndex("WFO"));
					prodwfo[count] = w;
					prodetn[count] = cur.getInt(cur.getColumnIndex("ETN"));
					prodtype[count] = cur.getInt(cur.getColumnIndex("type"));
					String type = ConvertType(prodtype[count]);
					String wfo = cur.getString(cur.getColumnIndex("city")) + ", "+ cur.getString(cur.getColumnIndex("state"));
					long expiry = cur.getLong(cur.getColumnIndex("expiryepoch"));
					// expiryepoch is in seconds and is multiplied by 1000 for the formatter; the
					// output is hour, minute and zone in the device's default time zone, plus
					// trailing spaces.
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm z   ", Locale.US);
					String s = formatter.format(expiry*1000);

					double lat = cur.getDouble(cur.getColumnIndex("avglat"));
					double lon = cur.getDouble(cur.getColumnIndex("avglon"));

					AddRow(tl,tr[count],s,type,wfo,width,w,prodetn[count],prodtype[count],count); 
					warninglocation[count].setLatitude(lat);
					warninglocation[count].setLongitude(lon);

					tr[count].setId(count);
					count++;		
									
				}
				try {
					cur.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showExitToast() {
		Toast.makeText(this, "Taking you to the area of concern!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Type code 6 yields a label containing both TORNADO and EMERG; any other unknown code returns
	 * null, and AddRow then skips that row.
	 */
	private String ConvertType(int value) {
		String s;
		switch (value) {
		case 1:s="TORNADO";break;
		case 2:s="SVR TSTM";break;
		case 3:s="FLASH FLOOD";break;
		case 4:s="SPEC MARINE";break;
		case 5:s="SPEC WX STMT";break;
		case 6:s="TORNADO EMERG";break;
		default : s=null;break;
		}
		return s;
	}


	/**
	 * Builds a product id as office, four-digit ETN and the first two characters of PHENOM, e.g.
	 * "ABC", "0042", "TOR" gives "ABC:0042:TO". A null PHENOM throws inside the try and is only
	 * logged; the alternate feed is chosen when warning_url contains its host name.
	 */
	private void GetWarningProduct(String WFO,String ETN, String PHENOM) {
		try {
			String url = "http://primary-feed.example/ww.php?id="+WFO+":"+ETN+":"+PHENOM.subSequence(0, 2);
			if (warning_url.contains("secondary-feed")) {
				url = "http://secondary-feed.example/warnings.php?id="+WFO+":"+ETN+":"+PHENOM.subSequence(0, 2);
			}
			Log.i(mLogTag, url);
			ShowUrl(url);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(mLogTag,"Error with "+WFO+" "+ETN+" "+PHENOM);
		}
	}


	/**
	 * Without connectivity only a toast is shown and no web view starts.
	 */
	public void ShowUrl(String url) {
		if (!Tools.isOnline(this)) {
			Toast.makeText(this, "No data connectivity", Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(this,PYKL3WebView.class);
			i.setClass(this, PYKL3WebView.class);
			i.putExtra("com.BradaNex.Radar.webview.url", url);
			this.startActivity(i);
		}
	}

	LinearLayout[] tr;

	/**
	 * Runs on the background thread and builds the views there, handing them to UpdateUI for
	 * attachment. A count of -1 marks the placeholder row, which gets no listeners.
	 */
	private void AddRow(LinearLayout table, LinearLayout row,String time, String type, String location, int width,String wfo,int etn, int typeval,int count) {

		if (row==null) {
			return;
		}
		if (time==null||type==null || location==null) {
			return;
		}

		int itemidx = count;
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);	 
		row.setLayoutParams(params);
		TextView tva = new TextView(this);
		TextView tvb = new TextView(this);


		TextView tvc = new TextView(this);
		ImageView tvz = new ImageView(this);
		tva.setText(time);
		tvb.setText(type);
		tvc.setText(location);
		if (itemidx>=0) {
			tvb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ETN is zero-padded to four digits, so 7 becomes "0007".
					GetWarningProduct(prodwfo[itemidx],String.format(Locale.US, "%04d",prodetn[itemidx]),lookupType(prodtype[itemidx]));
				}
			});
		}			
		if (itemidx>=0) {
			tvc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a location ends this activity and hands the warning's coordinates
					// back to the caller.
					exitToRda(warninglocation[itemidx].getLatitude(), warninglocation[itemidx].getLongitude());
				}
			});

		}

		tvz.setImageDrawable(getIconDrawable(type)); 

		int color = 0;
		if (bgcolortoggle == true) {
			color = OnScreenAttributes.tableBackground1;
		} else {
			color = OnScreenAttributes.tableBackground2;
		}
		bgcolortoggle=!bgcolortoggle;

		// The polygon lookup runs once per row with the same user location; its WFO, ETN and
		// TYPEVAL identify the warning containing the user, compared against this row next.
		Bundle wpb = WarningPlotter.locInPolygon(sql, userLocation);
		String polytype = wpb.getString("TYPE");
		String wfopoly = wpb.getString("WFO");
		int etnpoly = wpb.getInt("ETN");
		int typepoly = wpb.getInt("TYPEVAL");

		// Highlight the warning whose polygon contains the user's location
		if (wfopoly.equals(wfo) && (etnpoly==etn) && (typepoly==typeval)) {
			color = 0xFFCC9F0A;
			Log.d(mLogTag,"TABLEVIEW WARNING IN POLYGON");
		}

		tva.setBackgroundColor(color); 
		tvb.setBackgroundColor(color); 				 
		tvc.setBackgroundColor(color); 
		tvz.setBackgroundColor(color); 

		tva.setGravity(Gravity.LEFT);
		tvb.setGravity(Gravity.LEFT);
		tvc.setGravity(Gravity.LEFT);

		int textcolor = 0xFFFFFF00;

		tva.setTextColor(textcolor);
		tvb.setTextColor(textcolor);
		tvc.setTextColor(textcolor);

		// Setting min and max ems to the same value fixes each text column's width in ems, so
		// columns line up across rows as resetAlignment assumes.
		tva.setWidth(0);
		tvb.setWidth(0);
		tvc.setWidth(0);

		tva.setMinEms(6);
		tva.setMaxEms(6);
		tvb.setMinEms(6);
		tvb.setMaxEms(6);
		tvc.setMinEms(10);
		tvc.setMaxEms(10);	
		
		tva.setMinLines(2);
		tvb.setMinLines(2);

		tvz.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The icon has weight 0 and keeps its size, while the three text columns share any extra
		// space equally.
		tva.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,(float) 1.0));
		tvz.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,(float) 0.0));
		tvb.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,(float) 1.0));
		tvc.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,(float) 1.0));
		
		tva.setPadding(10, 5, 10,5);
		tvz.setPadding(0, 0, 0,0);
		tvb.setPadding(10, 5, 10,5);
		tvc.setPadding(10, 5, 10,5);

		UpdateUI(table,row,tva,tvb,tvc,tvz);

	}


	/**
	 * Views must be attached on the UI thread; the add order sets the column indices that
	 * resetAlignment relies on.
	 */
	private void UpdateUI(final LinearLayout tl,final LinearLayout tr, final TextView tva, final TextView tvb, final TextView tvc, final ImageView tvz) {
		runOnUiThread(new Runnable() {
			@Override
			public void run(){
				tr.setLayoutParams(tableRowParams);
				tr.addView(tva);
				tr.addView(tvz);
				tr.addView(tvb);
				tr.addView(tvc);
				tl.addView(tr,tableRowParams);
			}
		});
	}
	
	private int max(int a, int b) {
		if (a<b) {
			return b;
		}	else {
			return a;
		}
	}

	@SuppressWarnings("deprecation")
	private Drawable getIconDrawable(String type) {
		Drawable tvz = null;
		if (type==null) {
			Log.i(mLogTag,"The Warning type String was null!");
			tvz = getResources().getDrawable(R.drawable.ic_stmt);
		} 
		else
		{
			if (type.contains("TORNADO")) {
				tvz = getResources().getDrawable(R.drawable.ic_tornado);
			} 
			if (type.contains("EMERG")) {
				tvz = getResources().getDrawable(R.drawable.ic_tornadoemergency);
			} 
			if (type.contains("SVR TSTM")) {
				tvz = getResources().getDrawable(R.drawable.ic_severetstm);
			} 
			if (type.contains("FLOOD")) {
				tvz = getResources().getDrawable(R.drawable.ic_flood);
			} 
			if (type.contains("MARINE")) {
				tvz = getResources().getDrawable(R.drawable.ic_marine);
			} 
			if (type.contains("STMT")) {
				tvz = getResources().getDrawable(R.drawable.ic_stmt);
			} 
		} /* Done with Drawable */
		return tvz;
	}

	/**
	 * Uses the same override order as getIconDrawable; type must be non-null, since contains is
	 * called on it directly.
	 */
	private int GetTextColor(String type ) {
		int textcolor = Color.WHITE; // Default
		if (type.contains("TORNADO")) {
			textcolor  =  Color.RED;
		}
		if (type.contains("EMERG")) {
			textcolor  =  Color.argb(255, 255, 0, 255);
		}		
		if (type.contains("SVR TSTM")) {
			textcolor  =  Color.YELLOW;
		}			
		if (type.contains("FLOOD")) {
			textcolor  =  Color.GREEN;
		}		
		if (type.contains("MARINE")) {
			textcolor  =  0xFF666699;
		}
		if (type.contains("STMT")) {
			textcolor  =  0xFF444444;
		}			
		return textcolor;
	}

	// Custom Warning Table Operations
	private void UserSelection(int id) {
		// Offers a choice between showing the warning on the map and opening its product; an id of
		// -1 is only logged.
		final int selectedEntry = id;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.display_warning);
		builder.setIcon(R.drawable.rdaicon);
		builder.setPositiveButton(R.string.display_on_map, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (selectedEntry == -1) {
					Log.w(mLogTag,"Invalid ID returned");
				} else {
					exitToRda(warninglocation[selectedEntry].getLatitude(), warninglocation[selectedEntry].getLongitude());
				}
			}
		});
		builder.setNegativeButton(R.string.display_product, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (selectedEntry == -1) {
					Log.w(mLogTag,"Invalid ID returned");
				} else {
					GetWarningProduct(prodwfo[selectedEntry], String.format(Locale.US, "%04d",prodetn[selectedEntry]), lookupType(prodtype[selectedEntry]));
				}
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Returns RESULT_OK with the lat and lon extras and closes the table.
	 */
	private void exitToRda(double lat, double lon) {
		Intent intent = new Intent();	
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		setResult(RESULT_OK, intent);
		finish();	
	}

	/**
	 * Returns the office, ETN and short product code instead of coordinates.
	 */
	private void exitToProduct(String wfo,int etn, int type) {
		Intent intent = new Intent();	
		intent.putExtra("wfo", wfo);
		intent.putExtra("etn", etn);
		intent.putExtra("type", lookupType(type));
		setResult(RESULT_OK, intent);
		finish();
		
	}

	/**
	 * Codes 1 and 6 both map to "TOR", so emergency warnings use the tornado product code; unknown
	 * codes give null.
	 */
	private String lookupType(int value) {
		String s;
		switch (value) {
		case 1:s="TOR";break;
		case 2:s="SVR";break;
		case 3:s="FFW";break;
		case 4:s="SMW";break;
		case 5:s="SPS";break;
		case 6:s="TOR";break;
		default : s=null;break;
		}
		return s;
	}



	/**
	 * A dialog is created only when none exists, so repeated calls do not stack; failures are
	 * logged and ignored.
	 */
	private void ShowSpinner(String message) {
		try {
			if (spinnerDialog == null) {
				spinnerDialog = ProgressDialog.show(WarningTable.this, "PYKL3 Radar", message, true);
			}
			spinnerDialog.setIcon(R.drawable.rdaicon);
		} catch (Exception ex) {
			Log.e(mLogTag,"Exception trying to start the Spinner");
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing the field lets ShowSpinner create a new dialog later; with no dialog this does
	 * nothing.
	 */
	private void CancelSpinner() {
		try {
			if (spinnerDialog != null) {
				spinnerDialog.cancel();
				spinnerDialog=null;
			}
		} catch (Exception ex) {
			Log.e(mLogTag,"Exception trying to cencell the Spinner");
			ex.printStackTrace();
		}
	}
	
	 /**
	  * After a configuration change the new widths are known only after the next layout, so a
	  * one-shot listener removes itself and then realigns the header.
	  */
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);

		    Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
		    display.getSize(size);
		    int x = size.x;
		    int y = size.y;
		    final View view= findViewById(R.id.ScrollView02);
		    ViewTreeObserver vto = view.getViewTreeObserver(); 
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override 
		        public void onGlobalLayout() {
		        	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	      			resetAlignment();
		        }
		    });
		    
	 }


	/**
	 * Takes the sort order as its single parameter and cancels the spinner in onPostExecute, which
	 * runs on the UI thread.
	 */
	public class TablePopulator extends AsyncTask<String, Object, Object> {


		@Override
		protected Object doInBackground(String... params) {
			// Names the worker thread so it can be told apart in logs and debuggers.
			Thread.currentThread().setName("WarningTable Table Populate");
			FillDataThread(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			CancelSpinner();
			super.onPostExecute(result);
		}

	}

}
