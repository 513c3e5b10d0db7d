/*
 * Lets the user pick a radar site and keeps the favorites table in step with a JSON file. The list
 * holds, in order, a "Favorites" shortcut, an optional most-active site, up to CLOSECOUNT sites
 * nearest the current radar, and then every RDAINFO site sorted by type, state and name. Tapping a
 * site returns its id in "newSelectedRda" with RESULT_OK. Tapping the shortcut opens
 * DialogFavoriteSelection for a result and passes its choice on, lowercased. A long press stores
 * the row in FAVORITES and rewrites the file. The static SaveFavoritesToJSON and
 * loadFavoritesIntoSql copy the table to the file and back.
 */
package com.BradaNex.Dialogs;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.PYKL3Application;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogRadarSelection extends ListActivity {
	final boolean verbose = false;
	static final String LOG_TAG = DialogRadarSelection.class.getSimpleName();
	private String type;
	SqlManager sql;
	private static Context context;
	private double lat;
	private double lon;
	private String hotrda;
	/**
	 * Lowered in onCreate to the number of nearest sites actually found, and it stays lowered for
	 * this instance.
	 */
	private int CLOSECOUNT = 5; // Number of closest radars by default
	private String currentSelectedRadar;


	public static final int REQUESTCODE = 100;
	/**
	 * Both JSON methods append this to the external storage root to get the favorites file path.
	 */
	private static String jsonfile = "/PYKL3Radar/database/favorites.json";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sql = ((PYKL3Application) getApplication()).mSQL;
		context = this.getApplicationContext();
		setContentView(R.layout.dialogradarselection);
		ArrayList<String> sitelist = new ArrayList<String>();
		setTitle("Select Radar Site");
		Intent i = getIntent();

		lat = i.getDoubleExtra("com.BradaNex.Radar.lat", 0.0);
		lon = i.getDoubleExtra("com.BradaNex.Radar.lon", 0.0);
		hotrda = i.getStringExtra("hotRda");
		currentSelectedRadar = i.getStringExtra("com.BradaNex.Radar.site");
		
						// onListItemClick recognizes this first row by its text, so the label must
						// stay "Favorites".
						sitelist.add("Favorites"); 
						if (hotrda != null) {
							// Ids shorter than four characters are skipped; "abcd" becomes
							// "ABCD-Most active".
							if (hotrda.length() > 3)
								sitelist.add(hotrda.toUpperCase(Locale.US) + "-"
									+ "Most active");
						}
						// The intent's lat and lon are overwritten by the current radar's
						// position, narrowed to float. The Location's provider string is used here
						// as a site type code.
						Location loc = RadarSites.getRadarLocation(sql, 
								currentSelectedRadar);
						lat = (float) loc.getLatitude();
						lon = (float) loc.getLongitude();
						type = loc.getProvider();
						// Only types "0" and "1" at a non-zero position get a nearest-sites
						// section; otherwise the list goes straight to the full site list.
						if (lat != 0.0 && lon != 0.0 &&  (type.equals("0") || type.equals("1"))) {
						String[] closest = RadarSites.getClosestXSites(sql, 
								CLOSECOUNT, (float) lat, (float) lon, true);
							for (int t=0; t<closest.length; t++) Log.d(LOG_TAG,">"+closest[t]);
							if (closest != null) {
								// Clamps the count to what was returned: if 3 sites come back,
								// CLOSECOUNT drops from 5 to 3, so closest[n] stays in range.
								if (CLOSECOUNT > closest.length)
									CLOSECOUNT = closest.length;
								Log.d(LOG_TAG, "CloseCount " + CLOSECOUNT
										+ " closestlength " + closest.length);
								for (int n = 0; n < CLOSECOUNT; n++) {
									String[] info = RadarSites
											.getSiteParameters(sql, closest[n]);
									sitelist.add(String.format(Locale.US, "%s-%s, %s",
											info[0], info[1], info[2]));
								}
							}

						}

						// The full list also contains the sites shown in the nearest section, so
						// those sites appear twice.
						String query = String.format(Locale.US, 
								"SELECT id,name,state FROM RDAINFO order by type ASC,state ASC,name ASC");
						Cursor cur = sql.rawQuery(query);
						while ( cur.moveToNext()) {
							sitelist.add(String.format(Locale.US, "%s-%s, %s", 
							cur.getString(cur.getColumnIndex("id")), 
							cur.getString(cur.getColumnIndex("name")), 
							cur.getString(cur.getColumnIndex("state"))));
						}

						try {
							cur.close();
						} catch (Exception ex) {
							Logger log = new Logger(LOG_TAG);
							log.writeException(ex);
							ex.printStackTrace();
						}

					setListAdapter(new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, sitelist));
					getListView().setTextFilterEnabled(true);
					ListView lv = getListView();
					lv.setFastScrollEnabled(true);
					lv.setVerticalFadingEdgeEnabled(true);
					lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
								long id) {

							// Returning true consumes the long press, so the tap handler, which
							// would select the site and finish, does not also run.
							onLongListItemClick(av, v, pos, id);
							return true;
						}

					});


	}

	protected void onLongListItemClick(AdapterView<?> av, View v,
			int pos, long id) {
		ExternalFileManager extmgr = new ExternalFileManager();
		Object o = av.getItemAtPosition(pos);
		// Any row whose text contains "active" is refused, as is the shortcut row; only other rows
		// become favorites.
		if (o.toString().contains("active")) {
			Toast.makeText(this, "Choose a site below, not the most active site", 
					Toast.LENGTH_SHORT).show();
		} else if ( o.toString().startsWith("Favorites")) { 
		 Toast.makeText(this, "Choose a site below, not the favorite shortcut", 
					Toast.LENGTH_SHORT).show(); 
		} else {
	    	ContentValues cv = new ContentValues();
			long rowID = -1;
	    	// The whole row text, such as "ABCD-Name, ST", is stored; DialogFavoriteSelection
	    	// later takes the first four characters as the id.
	    	cv.put("favorite", o.toString());
			try {
			// replace inserts the row or replaces a conflicting one and returns -1 on failure; the
			// JSON file is rewritten either way.
			rowID = sql.db.replace("FAVORITES", null, cv);
			if (rowID == -1) {
				Log.e(LOG_TAG, "Error inserting Entry!!!");
			}
			SaveFavoritesToJSON(sql);
			}
			catch (Exception e) {
				Logger log = new Logger(LOG_TAG);
				log.writeException(e);
				e.printStackTrace();
				Log.e(LOG_TAG, "Error "+e.toString());
			}
			cv.clear();
			Toast.makeText(this, "Added "+o.toString() + " to Favorites", 
			Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String selection = l.getItemAtPosition(position).toString();
		Toast.makeText(this, selection, Toast.LENGTH_SHORT).show();

		// Splitting on "-" takes the id before the first dash: "ABCD-Name, ST" and "ABCD-Most
		// active" both give "ABCD", and "Favorites" stays whole.
		String[] packets = selection.split("-");
		currentSelectedRadar = packets[0].trim();
		// Only the exact text "Favorites" opens the favorites list; a row that starts with "Favo"
		// but is longer does nothing.
		if (currentSelectedRadar.substring(0, 4).equals("Favo")) {
			if (currentSelectedRadar.equals("Favorites")) DoFavorites();
		} else {
			select();
		}

	}

	@Override
	public void onBackPressed() {
		// The extra is set before super.onBackPressed finishes the activity; without a new
		// selection it still holds the site passed in.
		Intent intent = getIntent();
		intent.putExtra("newSelectedRda", currentSelectedRadar);
		setResult(RESULT_CANCELED, intent); // Sends data back to caller
		super.onBackPressed();
		finish();

	}

	private void select() {
		Intent intent = getIntent();
		intent.putExtra("newSelectedRda", currentSelectedRadar);
		setResult(RESULT_OK, intent); // sends data back to caller
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE) {
			if (data != null) {
				// Favorites come back lowercased, unlike the ids returned by select, which keep
				// the case shown in the list.
				String selectedsite = data.getStringExtra("newSelectedRda").toLowerCase(Locale.US);
			Intent intent = getIntent();
			intent.putExtra("newSelectedRda", selectedsite);
			setResult(RESULT_OK, intent); //sends data back to caller
			finish();
			}
		}

	}

	private void DoFavorites() {
		Intent intent = new Intent();
		intent.setClass(this, DialogFavoriteSelection.class);

		intent.putExtra("com.BradaNex.Radar.site", currentSelectedRadar);
		intent.putExtra("com.BradaNex.Radar.filepath", Constants.appPath);
		startActivityForResult(intent, REQUESTCODE);

	}

	
	/**
	 * Writes every FAVORITES row as {"favorites":[{"favorite":"ABCD-Name, ST"}, ...]} and
	 * overwrites the whole file, so the file reflects the table at call time. JSON, close and
	 * write errors are logged, not thrown.
	 */
	public static void SaveFavoritesToJSON(SqlManager sql){
		Log.d(LOG_TAG,"Saving Favorites from SQL");
		String query = String.format(Locale.US, "select * from FAVORITES");
		Cursor cur = sql.rawQuery(query);
	    JSONObject favorite;
        ArrayList<JSONObject> ja = new ArrayList<JSONObject>();
        while ( cur.moveToNext()) {
			favorite = new JSONObject();
		      try {  
		    	  favorite.put("favorite", cur.getString(cur.getColumnIndex("favorite")));
		    	  ja.add(favorite);
		      } catch (JSONException e) {
				new Logger(LOG_TAG).writeException(e);
		        e.printStackTrace();
		      }
		}
		JSONArray jsonArray = new JSONArray();
		for (int j = 0; j < ja.size(); j++) {
			jsonArray.put(ja.get(j));
		} 
        JSONObject favoritesObject = new JSONObject();
        try {
			favoritesObject.put("favorites", jsonArray);
		} catch (JSONException e) {
			new Logger(LOG_TAG).writeException(e);
			e.printStackTrace();
		}
		   try {
				cur.close();
			} catch (Exception ex) {
				Logger log = new Logger(LOG_TAG);
				log.writeException(ex);
				ex.printStackTrace();
			}
            FileWriter file;
			try {
				file = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + jsonfile);
	            file.write(favoritesObject.toString());
	            file.flush();
	            file.close();
			} catch (IOException e) {
				e.printStackTrace();
				new Logger(LOG_TAG).writeException(e);
			}
            
	}
	
	/**
	 * Empties FAVORITES, then refills it from the JSON file. If the file is missing or unreadable,
	 * the method returns and the table is left empty.
	 */
	public static void loadFavoritesIntoSql(SqlManager sql, Context ctxt){
		JSONObject loadedObject = new JSONObject();
        String query = "";
		ArrayList<String> formList = new ArrayList<String>();
		try {
			// An empty where clause makes SQLiteDatabase.delete remove every row.
			sql.db.delete("FAVORITES", query, null);
		} catch (Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG,"No FAVORITES table found");
		}
		String json;
		try {
		     File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + jsonfile);
		     if (!file.exists()) return;
		     InputStream is = new FileInputStream(file);
		     int size = is.available();

		     byte[] buffer = new byte[size];

		     is.read(buffer);

		     is.close();

		     json = new String(buffer, "UTF-8");


		 } catch (IOException ex) {
		     ex.printStackTrace();
			new Logger(LOG_TAG).writeException(ex);
		     return;
		 }
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		    JSONArray m_jArry = obj.getJSONArray("favorites");

		    // A JSON error stops the parse, but favorites read before it are still inserted below.
		    for (int i = 0; i < m_jArry.length(); i++) {
		        JSONObject jo_inside = m_jArry.getJSONObject(i);
		        formList.add(jo_inside.getString("favorite"));

		    }
		} catch (JSONException e) {
			e.printStackTrace();
			new Logger(LOG_TAG).writeException(e);
		}
		
		for (int i=0; i<formList.size(); i++){
			Log.d(LOG_TAG,"Favorite: "+formList.get(i));
			ContentValues cv = new ContentValues();
			long rowID = -1;
	    	cv.put("favorite", formList.get(i));
			try {
			// Each favorite is inserted separately; an SQLException is logged and the loop moves
			// on to the next one.
			rowID = sql.db.replace("FAVORITES", null, cv);
			}
			catch (SQLException e) {
				e.printStackTrace();
				new Logger(LOG_TAG).writeException(e);
			}
			cv.clear();
		}
	    
	}


}
