/*
 * Lists the saved favorite radar sites and returns the one the user taps. onCreate reads every
 * FAVORITES row, looks up the site by the row's first four characters and shows it as "id-name,
 * state". A tap sends those four characters back in "newSelectedRda" and finishes. A long press
 * deletes the row, drops it from the list and rewrites the JSON copy through
 * DialogRadarSelection.SaveFavoritesToJSON, so the table and the file stay matched. Back returns
 * result 0 with the last tapped site, which is null if none was tapped.
 */
package com.BradaNex.Dialogs;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.PYKL3Application;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;

import java.util.ArrayList;
import java.util.Locale;

public class DialogFavoriteSelection extends ListActivity {
	private final static String LOG_TAG = DialogFavoriteSelection.class.getSimpleName();
	private final static boolean verbose = false;
	private static final int REFRESH = 1;
	private String type;
	private SqlManager sql;
	private static Context context;
	private String radarSite;
	private ArrayList<String> sitelist;
	private ArrayAdapter<String> arrayAdapter;
	private double lat;
	private double lon;
	private String hotrda;
	private int CLOSECOUNT = 5; // Number of closest radars by default
	private String currentSelectedRadar;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object o = l.getItemAtPosition(position);
		// The site id is the first four characters of the row text, e.g. "ABCD-Name, ST" gives
		// "ABCD"; a shorter string would throw StringIndexOutOfBoundsException.
		String site = o.toString().substring(0, 4);
		Intent intent = getIntent();
		radarSite = site;
		intent.putExtra("newSelectedRda", site);
		// DialogRadarSelection checks only its request code and that data is non-null, so this 100
		// is not tested there.
		setResult(100, intent); // sends data back to caller
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sql = ((PYKL3Application) getApplication()).mSQL;
		context = this.getApplicationContext();
		setContentView(R.layout.dialogradarfavorite);
		sitelist = new ArrayList<String>();
		setTitle("Select Favorite");
		Intent i = getIntent();

		lat = i.getDoubleExtra("com.BradaNex.Radar.lat", 0.0);
		lon = i.getDoubleExtra("com.BradaNex.Radar.lon", 0.0);
		hotrda = i.getStringExtra("hotRda");
		currentSelectedRadar = i.getStringExtra("com.BradaNex.Radar.site");
		String query = String.format(Locale.US, "select * from FAVORITES");
		Cursor cur = sql.rawQuery(query);
		while ( cur.moveToNext()) {
			String site = cur.getString(cur.getColumnIndex("favorite"));
			String[] parms = RadarSites.getSiteParameters(sql, site.substring(0,4));
			String lineitem = String.format(Locale.US, "%s-%s, %s", 
					parms[0], parms[1], parms[2]);
			// The line is formatted first, but it is only kept when the id, name and state were
			// all found.
			if (parms[0] != null && parms[1] != null && parms[2] != null) sitelist.add(lineitem);
			
		}

		// A failure while closing is logged instead of ending the activity.
		try {
			cur.close();
		} catch (Exception ex) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(ex);
			ex.printStackTrace();
		}

		arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, sitelist);
		setListAdapter(arrayAdapter);
		getListView().setTextFilterEnabled(true);
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		lv.setVerticalFadingEdgeEnabled(true);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {

				onLongListItemClick(av, v, pos, id);
				// Returning true consumes the event, so the normal item click does not also fire.
				return true;
			}

			private void onLongListItemClick(AdapterView<?> av, View v,
					int pos, long id) {
				Object o = av.getItemAtPosition(pos);
				String query = "favorite = ?";
				
				try {
					// Deletes rows whose favorite column equals the row's displayed text; a
					// failure, such as a missing table, is logged and the code goes on.
					sql.db.delete("FAVORITES", query, new String[] { o.toString() });
				} catch (Exception e) {
					Logger log = new Logger(LOG_TAG);
					log.writeException(e);
					Log.e(LOG_TAG,"No FAVORITES table found");
				}
				
				// The list row is removed even when the delete threw.
				sendListRefresh(pos);
				DialogRadarSelection.SaveFavoritesToJSON(sql);
				String note = o.toString()+" Removed from Favorites";
				Toast.makeText(DialogFavoriteSelection.this, note, Toast.LENGTH_SHORT)
						.show();

			}

		});

	}
	
	private void removeItem(int pos){
		if(sitelist != null){
			sitelist.remove(pos);
			arrayAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = getIntent();
		intent.putExtra("newSelectedRda", radarSite);
		setResult(0, intent); // Sends data back to caller
		finish();

	}
	
	private void sendListRefresh(int pos) {
		sitelist.remove(pos);
		arrayAdapter.notifyDataSetChanged();
	}

}
