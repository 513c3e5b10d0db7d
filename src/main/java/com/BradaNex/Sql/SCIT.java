/*
 * Keeps a SCIT table of storm cell records keyed by time, storm ID and radar site. It inserts rows
 * with derived wind components, counts rows per site, finds a site's latest time and deletes rows
 * at or before a cutoff. Storm IDs and site codes are upper-cased on insert, and site codes again
 * in each query, so lookups match whatever case callers pass.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class SCIT {
	
	private static String LOG_TAG = SCIT.class.getSimpleName();
	/**
	 * Gates only the debug logging; error logs are written regardless.
	 */
	private boolean verbose = false;
	
	
	public void cleanSCIT(SQLiteDatabase db, long epochtime)
	{
		// Locale.US keeps the number in plain ASCII digits, and the <= means a row stamped exactly
		// at the cutoff is removed too.
		String query = String.format(Locale.US,"epochtime <= %d",epochtime);
		if(verbose)
			Log.d(LOG_TAG,"Removing entries older than "+epochtime);
		try {
			db.delete("SCIT", query, null);
		} catch (Exception e) {
			Log.e(LOG_TAG,"No SCIT table found");
		}
	}
	
	public void insertScitRecord(SQLiteDatabase db, long epochtime, String ID, String rda, double lat, double lon, float dir, 
			float speed, float height, short maxdbz, short volscan)
	{
		// These are the components of a vector pointing opposite to dir: for dir 90 and speed 20
		// the angle is 270 degrees, giving nswind 0 and ewwind -20.
		float nswind = (float) (speed*Math.cos(Math.toRadians(180.0f+dir)));
		float ewwind = (float) (speed*Math.sin(Math.toRadians(180.0f+dir)));
		// Both components come from one angle, so this equals the absolute speed up to float
		// rounding.
		float vecmag = (float) Math.sqrt((double)(nswind*nswind + ewwind*ewwind));
		
		ContentValues cv = new ContentValues();
		cv.put("epochtime", epochtime);
		// Upper-casing here makes IDs that differ only in case share one primary key.
		cv.put("storm_id", ID.toUpperCase());
		cv.put("lat", lat);
		cv.put("lon",lon);
		cv.put("dir",dir);
		cv.put("spd",speed);
		cv.put("hgt",height);
		cv.put("maxdbz", maxdbz);
		cv.put("volscan",volscan);
		cv.put("rda", rda.toUpperCase());
		cv.put("nswind",nswind);
		cv.put("ewwind",ewwind);
		cv.put("vecmag",vecmag);
		try {
			// replace overwrites any row with the same epochtime, storm_id and rda key instead of
			// failing on the duplicate.
			long ret = db.replace("SCIT", null, cv);
			if(ret == -1)
				Log.e(LOG_TAG,"Error inserting Entry!!!");
			else if (verbose)
				Log.d(LOG_TAG,"Inserted entry "+ret);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,"Error "+e.toString());
		}
		cv.clear();
		if (verbose)
			Log.d(LOG_TAG,String.format(Locale.US,"SCIT INSERT %s ID TIME %d LAT %.2f LON %.2f DIR %.0f SPD %.0f HGT %.1f MAX %d RDA %s",ID,
					epochtime,lat,lon,dir,speed,height,maxdbz,rda.toLowerCase()));
	}
	
	public  int countScitEntries(SQLiteDatabase db, String rda)
	{
		Cursor cur = db.rawQuery("Select count(storm_id) as entries from SCIT where rda=?",new String[]{rda.toUpperCase()});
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
	
	public int countScitEntries(SQLiteDatabase db, long epochtime, String rda)
	{
		Cursor cur = db.rawQuery("Select count(storm_id) as entries from SCIT where epochtime=? and rda=?",new String[]{String.valueOf(epochtime),rda.toUpperCase()});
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
	
	public static long getMostRecentScitEpoch(SQLiteDatabase db, String rda)
	{
		try {
			// An aggregate returns one row even when the site has no rows, and then max is NULL.
			// The final return 0 covers an empty cursor or a thrown exception.
			Cursor cur = db.rawQuery("Select max(epochtime) as time from SCIT where rda = ? limit 1",new String[]{rda.toUpperCase()});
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
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,e.toString());
		}
		return 0;
	}

}
