/*
 * Reads nearby city names from the GIS database and the latest scan's storm cells, hail,
 * mesocyclone and TVS records for one radar site, turning each row into a Bundle. Each storm
 * record's position is then moved forward from its scan time to now: it is pushed along its
 * heading by speed times elapsed hours using CoordinateConversion. Hail, meso and TVS rows take
 * their heading and speed from the SCIT cell with the same storm id, so getScit must run first and
 * its result be passed to them. The count fields hold the size of each getter's last result.
 */
package com.zentero.augmentedreality;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Sql.GisSqlManager;
import com.BradaNex.Sql.HAIL;
import com.BradaNex.Sql.MESO;
import com.BradaNex.Sql.SCIT;
import com.BradaNex.Sql.SqlManager;
import com.BradaNex.Sql.TVS;

import java.util.Locale;

public class ArSql {
	private SqlManager sql;
	private SQLiteDatabase gissql;
	/**
	 * Epoch seconds set by insertTestData and written into every sample row, so all of them belong
	 * to one scan.
	 */
	long testepochtime;
	private static final int maxCities = 0;
	/**
	 * Row cap for getCities, applied as an SQL limit.
	 */
	private static final int user_max_cities = 20;
	/**
	 * Half-width, in degrees of both latitude and longitude, of the box getCities searches around
	 * the user.
	 */
	private static final double proximityDegrees = .30;
	/**
	 * Each getter overwrites its own count with the row count of its last successful query; a call
	 * that returns null leaves the old value.
	 */
	private int cityCount, scitCount, hailCount, mesoCount, tvsCount;
	private static final String LOG_TAG = ArSql.class.getSimpleName();
	private static final boolean verbose = false;
	
	/**
	 * Storm tables are read through mSQL.db, and cities through the GIS handle taken here once.
	 */
	public ArSql(SqlManager mSQL, GisSqlManager mgissql) {
		this.sql = mSQL;
		this.gissql = mgissql.sqlgis;
	}
	
	/**
	 * Writes fixed sample rows for site KLBB near 33.5, -101.84. Hail ids A1, B1, C1 and Z1 match
	 * SCIT cells and get their motion. Hail E1, meso Z2 to Z5 and both TVS rows match no cell, so
	 * they keep their stored position. The MESO and TVS insert calls take the site before the id,
	 * unlike SCIT and HAIL.
	 */
	public void insertTestData() {
		Log.d(LOG_TAG, "Insert Test Data");
		// Whole seconds, the same unit the getters subtract from the current time to get a
		// record's age.
		testepochtime = System.currentTimeMillis()/1000;
		SCIT s = new SCIT();
    	s.insertScitRecord(sql.db, testepochtime, "Z1", "KLBB", 33.550, -101.845, 200, 30, 5, (short) 56, (short) 50);
    	s.insertScitRecord(sql.db, testepochtime, "A1", "KLBB", 33.500, -101.845, 200, 30, 15, (short) 56, (short) 50);
    	s.insertScitRecord(sql.db, testepochtime, "B1", "KLBB", 33.450, -101.845, 200, 30, 5, (short) 56, (short) 50);
    	s.insertScitRecord(sql.db, testepochtime, "C1", "KLBB", 33.520, -101.845, 160, 30, 10, (short) 56, (short) 50);
    	HAIL h = new HAIL();
    	h.insertHailRecord(sql.db, testepochtime, "A1", "KLBB", 33.510, -101.835, (short) 40, (short) 10, "0.3", (short) 50);
    	h.insertHailRecord(sql.db, testepochtime, "B1", "KLBB", 33.490, -101.835, (short) 70, (short) 90, "4.3", (short) 50);
    	h.insertHailRecord(sql.db, testepochtime, "C1", "KLBB", 33.530, -101.835, (short) 80, (short) 10, "0.7", (short) 50);
    	h.insertHailRecord(sql.db, testepochtime, "Z1", "KLBB", 33.560, -101.835, (short) 69, (short) 40, "2.3", (short) 50);
    	h.insertHailRecord(sql.db, testepochtime, "E1", "KLBB", 33.500, -101.835, (short) 90, (short) 10, "1.0", (short) 50);
    	MESO m = new MESO();
    	m.insertMESORecord(sql.db, testepochtime, "KLBB", "Z1", 33.5, -101.845, (short) 3, "MESO", (short) 50);
    	m.insertMESORecord(sql.db, testepochtime, "KLBB", "Z2", 33.51, -101.845, (short) 4, "3DCS", (short) 50);
    	m.insertMESORecord(sql.db, testepochtime, "KLBB", "Z3", 33.52, -101.845, (short) 9, "M_LO", (short) 50);
    	m.insertMESORecord(sql.db, testepochtime, "KLBB", "Z4", 33.53, -101.845, (short) 10, "M_HI", (short) 50);
    	m.insertMESORecord(sql.db, testepochtime, "KLBB", "Z5", 33.54, -101.845, (short) 11, "M_WK", (short) 50);
    	TVS t = new TVS();
    	t.insertTVSRecord(sql.db, testepochtime, "KLBB", "A2", 33.55, -101.845, (short) 0, (short) 0, (short) 0, (short) 1, (short) 50);
    	t.insertTVSRecord(sql.db, testepochtime, "KLBB", "A3", 33.56, -101.845, (short) 0, (short) 0, (short) 0, (short) 2, (short) 50);
	}
	
    /**
     * Returns up to user_max_cities cities inside the box, nearest first, each as name, lat and
     * lon. It returns null when the GIS database is closed or the query throws.
     */
    public Bundle[] getCities(Location loc)
    {
    	// For a user at 33.5, -101.8 the box is latitude 33.2 to 33.8 and longitude -102.1 to
    	// -101.5. The bounds are strict, so a city exactly on an edge is left out.
    	RectF rec = new RectF();
		rec.top = (float)(loc.getLatitude()+proximityDegrees);
		rec.bottom = (float) (loc.getLatitude()-proximityDegrees);
		rec.left = (float) (loc.getLongitude()-proximityDegrees);
		rec.right = (float) (loc.getLongitude()+proximityDegrees);
		
	    // Locale.US keeps a dot as the decimal mark in the SQL. Bounds are written to two decimals
	    // and the centre to three. The ordering uses a plain squared difference in degrees, so one
	    // degree of longitude counts as much as one of latitude.
	    String query = String.format(Locale.US, "select latitude,longitude,name from cities "+
	    		"where cities.latitude>%.2f  AND cities.latitude < %.2f and " +
	    		"cities.longitude > %.2f and cities.longitude < %.2f order by " +
	    		"((cities.latitude-%.3f)*(cities.latitude-%.3f)+" +
	    		"(cities.longitude - %.3f)*(cities.longitude - %.3f)) ASC ", rec.bottom, rec.top, rec.left, rec.right, 
	    		loc.getLatitude(), loc.getLatitude(), loc.getLongitude(), loc.getLongitude());
	    
	    query = query + String.format(Locale.US, " limit %d", user_max_cities);
	    
	    Bundle bundlearray[];
		// The query string is built before this check, but nothing is run on a closed database.
		if (gissql.isOpen() == false) {
			return null;
		}
		Cursor cur = null;
		try {
			@SuppressWarnings("deprecation")
			final Cursor tmp = gissql.rawQuery(query, new String[]{});  
			cur = tmp; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
      
		// The column indexes are looked up by name once, before the loop, and reused for every
		// row.
		int cityidx = cur.getColumnIndex("name");
		int latidx = cur.getColumnIndex("latitude");
		int lonidx = cur.getColumnIndex("longitude");
		
		cityCount = cur.getCount();
		int i = 0;
		// Sized from the cursor count, so i stays within bounds as the loop fills one slot per
		// row.
		bundlearray = new Bundle[cityCount];  
	
		while (cur.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("name", cur.getString(cityidx));
			// Coordinates are read as text and trimmed. A value that is not numeric throws
			// NumberFormatException out of the method instead of returning null.
			b.putFloat("lat", Float.parseFloat(cur.getString(latidx).trim()));
			b.putFloat("lon", Float.parseFloat(cur.getString(lonidx).trim()));
		  
			bundlearray[i] = b;
			i++;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bundlearray;
    }
    
    /**
     * Returns every SCIT cell of the site's most recent scan with position advanced to now. It
     * returns null if the database is closed or the query throws. The loc box is computed but does
     * not filter the query.
     */
    public Bundle[] getScit(String rda, Location loc) 
    {
    	RectF rec = new RectF();
		rec.top = (float)(loc.getLatitude()+1.00d);
		rec.bottom = (float) (loc.getLatitude()-1.00d);
		rec.left = (float) ((float) loc.getLongitude()+(float)1.00d);
		rec.right = (float) (loc.getLongitude()-1.00d);
		
		// Only the newest epoch is kept, so cells from older scans of the same site never appear.
		long latestepoch = SCIT.getMostRecentScitEpoch(sql.db, rda);

	    // The epoch is formatted into the SQL, while the site is bound to the ? placeholder in
	    // upper case.
	    String query = String.format(Locale.US, "select * from SCIT where rda = ? and epochtime = %d",
	    		latestepoch);
	
	    
	    Bundle bundlearray[];
		if (sql.db.isOpen() == false) {
			return null;
		}
		Cursor cur = null;
		try {
			@SuppressWarnings("deprecation")
			final Cursor tmp = sql.db.rawQuery(query, new String[]{rda.toUpperCase(Locale.US)});  
			cur = tmp; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
      
		int ididx = cur.getColumnIndex("storm_id");
		int latidx = cur.getColumnIndex("lat");
		int lonidx = cur.getColumnIndex("lon");
		int heightidx = cur.getColumnIndex("hgt");
		int diridx = cur.getColumnIndex("dir");
		int spdidx = cur.getColumnIndex("spd");
		int maxidx = cur.getColumnIndex("maxdbz");
		int epochidx = cur.getColumnIndex("epochtime");
		int nswidx = cur.getColumnIndex("nswind");
		int ewwidx = cur.getColumnIndex("ewwind");
	
		scitCount = cur.getCount();
		int i = 0;
		bundlearray = new Bundle[scitCount];
		CoordinateConversion cc = new CoordinateConversion();
    
		while (cur.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("id", cur.getString(ididx));
			b.putFloat("dir", (float) cur.getFloat(diridx));
			b.putFloat("spd", (float) cur.getFloat(spdidx));
			b.putLong("epochtime", (long) cur.getLong(epochidx));
			b.putFloat("height", (float) cur.getFloat(heightidx));
			b.putFloat("lat", (float) cur.getFloat(latidx));
			b.putFloat("lon", (float) cur.getFloat(lonidx));
			b.putFloat("maxdbz", (float) cur.getFloat(maxidx));
			b.putFloat("nswind", (float) cur.getFloat(nswidx));
			b.putFloat("ewwind", (float) cur.getFloat(ewwidx));
		
			// Calculate the updated storm position
            float la = b.getFloat("lat");
            float lo = b.getFloat("lon");
            // Age in seconds. Dividing milliseconds by 1000 in long arithmetic drops the fraction
            // before the float conversion.
            float deltat = ( System.currentTimeMillis() / 1000 - b.getLong("epochtime") );
            float dir = b.getFloat("dir");
            float spd = b.getFloat("spd");
            	                    
            // The distance is hours times spd: a scan 1800 s old with spd 30 gives 0.5 × 30 = 15
            // units along dir, in whatever unit spd is stored. The lat and lon written just above
            // are replaced by the moved position.
            double[] pos = cc.latlonFromRadialDist(la, lo, dir, (deltat/3600.00f)*spd);

            b.putFloat("lat", (float) pos[0]);
            b.putFloat("lon", (float) pos[1]);
		  
			bundlearray[i] = b;
			i++;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bundlearray;
    }

	/**
	 * Copies dir and spd into b from the SCIT cell with b's storm id. scit holds the cells of the
	 * site's latest scan, as getScit returns them (null when that query failed).
	 */
	private static void copyMotion(Bundle b, Bundle[] scit) {
		// Null slots are skipped and the first id match wins. With no match, or a null scit, dir
		// and spd stay unset. getFloat then yields 0 for both, so the caller moves the record a
		// distance of zero.
		for (int m = 0; scit != null && m < scit.length; m++) {
			if (scit[m] != null)
			if (b.getString("id").equals( scit[m].getString("id") )) {
				b.putFloat("dir", scit[m].getFloat("dir"));
				b.putFloat("spd", scit[m].getFloat("spd"));
				break;
			}
		}
	}

	/**
	 * Returns hail records from the site's latest hail scan with a poh of at least 30, each moved
	 * forward using its SCIT cell's motion. It returns null if the database is closed or the query
	 * fails.
	 */
	public Bundle[] getHail(String rda, Location loc, Bundle[] scit) 
	{
		RectF rec = new RectF();
		rec.top = (float)(loc.getLatitude()+1.00d);
		rec.bottom = (float) (loc.getLatitude()-1.00d);
		rec.left = (float) ((float) loc.getLongitude()+(float)1.00d);
		rec.right = (float) (loc.getLongitude()-1.00d);
		
		// The hail epoch is looked up on its own, so it may differ from the epoch of the scit
		// cells passed in.
		long latestepoch = HAIL.getMostRecentHailEpoch(sql.db, rda);
	
		String query = String.format(Locale.US,
				"select * from Hail where rda = ? and epochtime = %d and poh >= 30",
				latestepoch);
		
		Bundle bundlearray[];
		if (sql.db.isOpen() == false) {
			return null;
		}
		Cursor cur = null;
		try {
			@SuppressWarnings("deprecation")
			final Cursor tmp = sql.db.rawQuery(query, new String[]{rda.toUpperCase(Locale.US)});  
			cur = tmp; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
      
		int ididx = cur.getColumnIndex("storm_id");
		int latidx = cur.getColumnIndex("lat");
		int lonidx = cur.getColumnIndex("lon");
		int pohidx = cur.getColumnIndex("poh");
		int poshidx = cur.getColumnIndex("posh");
		int meshidx = cur.getColumnIndex("mesh");
		int epochidx = cur.getColumnIndex("epochtime");
	
		hailCount = cur.getCount();
		int i = 0;
		bundlearray = new Bundle[hailCount];
		CoordinateConversion cc = new CoordinateConversion();
		
		while (cur.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("id", cur.getString(ididx));
		
			// Motion must be copied before the position step below reads dir and spd from b.
			copyMotion(b, scit);
			b.putLong("epochtime", (long) cur.getLong(epochidx));
			// mesh stays a string, matching the text values the sample rows insert.
			b.putString("mesh", (String) cur.getString(meshidx));
			b.putFloat("lat", (float) cur.getFloat(latidx));
			b.putFloat("lon", (float) cur.getFloat(lonidx));
			b.putShort("poh", (short) cur.getShort(pohidx));
			b.putShort("posh", (short) cur.getShort(poshidx));
		
			float la = b.getFloat("lat");
            float lo = b.getFloat("lon");
            float deltat = ( System.currentTimeMillis() / 1000  - b.getLong("epochtime") );
            float dir = b.getFloat("dir");
            float spd = b.getFloat("spd");
            double[] pos = cc.latlonFromRadialDist(la, lo, dir, (deltat/3600.00f)*spd);
      	                    
            b.putFloat("lat", (float) pos[0]);
            b.putFloat("lon", (float) pos[1]);
		  
			bundlearray[i] = b;
			i++;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bundlearray;
	}

	/**
	 * Returns all mesocyclone records of the site's latest meso scan, each moved forward with its
	 * SCIT cell's motion. It returns null if the database is closed or the query fails.
	 */
	public Bundle[] getMeso(String rda, Location loc, Bundle[] scit) 
	{
		RectF rec = new RectF();
		rec.top = (float)(loc.getLatitude()+1.00d);
		rec.bottom = (float) (loc.getLatitude()-1.00d);
		rec.left = (float) ((float) loc.getLongitude()+(float)1.00d);
		rec.right = (float) (loc.getLongitude()-1.00d);
		
		long latestepoch = MESO.getMostRecentMESOEpoch(sql.db, rda);
	
		String query = String.format(Locale.US,
				"select * from Meso where rda = ? and epochtime = %d",
				latestepoch);

		Bundle bundlearray[];
		if (sql.db.isOpen() == false) {
			return null;
		}
		Cursor cur = null;
		try {
			@SuppressWarnings("deprecation")
			final Cursor tmp = sql.db.rawQuery(query, new String[]{rda.toUpperCase(Locale.US)});  
			cur = tmp; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
      
		int ididx = cur.getColumnIndex("storm_id");
		int latidx = cur.getColumnIndex("lat");
		int lonidx = cur.getColumnIndex("lon");
		int typeidx = cur.getColumnIndex("type");
		int epochidx = cur.getColumnIndex("epochtime");
	
		mesoCount = cur.getCount();
		int i = 0;
		bundlearray = new Bundle[mesoCount];
		CoordinateConversion cc = new CoordinateConversion();
		
		while (cur.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("id", cur.getString(ididx));
		
			copyMotion(b, scit);
			b.putLong("epochtime", (long) cur.getLong(epochidx));
			b.putFloat("lat", (float) cur.getFloat(latidx));
			b.putFloat("lon", (float) cur.getFloat(lonidx));
			// The type column is read as a short and stored under the key "type".
			b.putShort("type", (short) cur.getShort(typeidx));
		
			float la = b.getFloat("lat");
            float lo = b.getFloat("lon");
            float deltat = ( System.currentTimeMillis() / 1000  - b.getLong("epochtime") );
            float dir = b.getFloat("dir");
            float spd = b.getFloat("spd");
            double[] pos = cc.latlonFromRadialDist(la, lo, dir, (deltat/3600.00f)*spd);
      	                    
            b.putFloat("lat", (float) pos[0]);
            b.putFloat("lon", (float) pos[1]);
		  
			bundlearray[i] = b;
			i++;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bundlearray;
	}
	
	/**
	 * Returns all TVS records of the site's latest TVS scan, each moved forward with its SCIT
	 * cell's motion. It returns null if the database is closed or the query fails.
	 */
	public Bundle[] getTvs(String rda, Location loc, Bundle[] scit) 
	{
		RectF rec = new RectF();
		rec.top = (float)(loc.getLatitude()+1.00d);
		rec.bottom = (float) (loc.getLatitude()-1.00d);
		rec.left = (float) ((float) loc.getLongitude()+(float)1.00d);
		rec.right = (float) (loc.getLongitude()-1.00d);
		
		long latestepoch = TVS.getMostRecentTVSEpoch(sql.db, rda);
	
		String query = String.format(Locale.US,
				"select * from TVS where rda = ? and epochtime = %d",
				latestepoch);
	
		Bundle bundlearray[];
		if (sql.db.isOpen() == false) {
			return null;
		}
		Cursor cur = null;
		try {
			@SuppressWarnings("deprecation")
			final Cursor tmp = sql.db.rawQuery(query, new String[]{rda.toUpperCase(Locale.US)});  
			cur = tmp; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
      
		int ididx = cur.getColumnIndex("storm_id");
		int latidx = cur.getColumnIndex("lat");
		int lonidx = cur.getColumnIndex("lon");
		// The type comes from column TVSTYPE but is stored under the same "type" key that getMeso
		// uses.
		int typeidx = cur.getColumnIndex("TVSTYPE");
		int epochidx = cur.getColumnIndex("epochtime");
	
		tvsCount = cur.getCount();
		int i = 0;
		bundlearray = new Bundle[tvsCount];
		CoordinateConversion cc = new CoordinateConversion();
		
		while (cur.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("id", cur.getString(ididx));
		
			copyMotion(b, scit);
			b.putLong("epochtime", (long) cur.getLong(epochidx));
			b.putFloat("lat", (float) cur.getFloat(latidx));
			b.putFloat("lon", (float) cur.getFloat(lonidx));
			b.putShort("type", (short) cur.getShort(typeidx));
		
			float la = b.getFloat("lat");
            float lo = b.getFloat("lon");
            float deltat = ( System.currentTimeMillis() / 1000  - b.getLong("epochtime") );
            float dir = b.getFloat("dir");
            float spd = b.getFloat("spd");
            // As in the other getters, a record with no matching cell has dir and spd of 0, so it
            // stays where it was scanned.
            double[] pos = cc.latlonFromRadialDist(la, lo, dir, (deltat/3600.00f)*spd);
      	                    
            b.putFloat("lat", (float) pos[0]);
            b.putFloat("lon", (float) pos[1]);
		  
			bundlearray[i] = b;
			i++;
		}
		try {
			cur.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The cursor is closed before returning. An exception thrown by close is printed and does
		// not discard the result.
		return bundlearray;
	}
}
