/*
 * Stores records for a radar site in the TVS table, with a text label chosen from the numeric
 * type. It also counts rows by time or by volume scan, finds the site's latest time and deletes
 * rows at or before a cutoff. Storm IDs and site codes are upper-cased on insert, and site codes
 * again in each query.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class TVS {
	
	private String LOG_TAG = TVS.class.getSimpleName();
	private boolean verbose = false;
	
	
	public void cleanTVS(SQLiteDatabase db, long epochtime)
	{
		// Locale.US keeps the cutoff in ASCII digits, and rows stamped exactly at the cutoff are
		// deleted too.
		String query = String.format(Locale.US,"epochtime <= %d",epochtime);
		if(verbose)
			Log.d(LOG_TAG,"Removing entries older than "+epochtime);
		try {
			db.delete("TVS", query, null);
		} catch (Exception e) {
			Log.e(LOG_TAG,"No TVS table found");
		}
	}
	
	public void insertTVSRecord(SQLiteDatabase db, long epochtime, String rda, String ID, double lat, double lon, short lldv, 
			short mdv, short avgdv, short type, short volScan)
	{
		ContentValues cv = new ContentValues();
		cv.put("epochtime", epochtime);
		cv.put("storm_id", ID.toUpperCase());
		cv.put("lat", lat);
		cv.put("lon",lon);
		cv.put("LLDV", lldv);
		// Type 1 is labelled TVS, 2 is ETVS and any other value is UNKNOWN. The raw number is also
		// kept in TVSTYPE.
		if(type == 1) cv.put("typeDesc",  "TVS");
		else if(type == 2) cv.put("typeDesc", "ETVS");
		else cv.put("typeDesc", "UNKNOWN");
		cv.put("rda", rda.toUpperCase());
		cv.put("MDV", mdv);
		cv.put("AVGDV", avgdv);
		cv.put("TVSTYPE", type);
		cv.put("volscan",volScan);
		try {
			// Overwrites any row with the same epochtime, rda, storm_id and LLDV key.
			long ret = db.replace("TVS", null, cv);
			if(ret == -1)
				Log.e(LOG_TAG,"Error inserting Entry!!!");
			else if (verbose)
				Log.d(LOG_TAG,"Inserted entry "+ret);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,"Error "+e.toString());
		}
		cv.clear();
		if(verbose)
			Log.d(LOG_TAG,String.format(Locale.US,"TVS INSERT %s ID TIME %d LAT %.2f LON %.2f TYPE %s RDA %s %d",ID,
				epochtime,lat,lon,type,rda.toLowerCase(),type));
	}
	
	public int countTVSEntries(SQLiteDatabase db, long epochtime, String rda)
	{
		// The time is bound as a decimal string, and SQLite compares it against the INTEGER
		// column.
		Cursor cur = db.rawQuery("Select count(storm_id) as entries from TVS where epochtime=? and rda=?",new String[]{String.valueOf(epochtime),rda.toUpperCase()});
		int retval = 0;
		if(cur.moveToNext())
			retval = cur.getInt(0);
		else
			{
				retval = cur.getInt(0);
			}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return retval;
	}
	
	/**
	 * This overload is chosen only for a short argument. An int or long variable resolves to the
	 * epochtime overload, because int does not narrow to short.
	 */
	public int countTVSEntries(SQLiteDatabase db, short volscan, String rda)
	{
		Cursor cur = db.rawQuery("Select count(storm_id) as entries from TVS where volscan=? and rda=?",new String[]{String.valueOf(volscan),rda.toUpperCase()});
		int retval = 0;
		if(cur.moveToNext())
			retval = cur.getInt(0);
		else
			{
				retval = cur.getInt(0);
			}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return retval;
	}	
	
	
	public static long getMostRecentTVSEpoch(SQLiteDatabase db, String rda)
	{
		// Unlike the SCIT version, no try surrounds this query, so database errors reach the
		// caller. With no rows for the site, a single row with a NULL max comes back.
		Cursor cur = db.rawQuery("Select max(epochtime) as time from TVS where rda=?",new String[]{rda.toUpperCase()});
		long epoch = 0;
		if(cur.moveToNext())
		{
			epoch = cur.getLong(cur.getColumnIndex("time"));
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
			return epoch;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		return 0;
	}

}
