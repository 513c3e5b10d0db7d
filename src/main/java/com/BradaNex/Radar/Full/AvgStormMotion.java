/*
 * Averages the north-south, east-west and magnitude values of storm motion vectors in the SCIT
 * table for one site. It takes the site's newest scan epoch, sums that scan's rows whose vecmag
 * exceeds 1, and divides by the row count. The results go into a Bundle under ewwind, nswind and
 * magwind.
 */
package com.BradaNex.Radar.Full;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Sql.SCIT;
import com.BradaNex.Sql.SqlManager;

import java.util.Locale;

public class AvgStormMotion {

	private static final String LOG_TAG = AvgStormMotion.class.getSimpleName();
	
	//averages the storm motion vectors of the newest SCIT scan
	public static Bundle getMotion(RadarMain rm,String rda,SqlManager sql){
		Bundle result = new Bundle();
		float ewwind = 0.0f;
		float nswind = 0.0f;
		float magwind = 0.0f;
		int entries = 0;
		long epoch = SCIT.getMostRecentScitEpoch(sql.db,rda); //NEWEST
		
		long currenttime = System.currentTimeMillis()/1000l;
		
		try { //only use scans from the last 15 minutes
			long dt = currenttime - (15l*60l);
			// If the newest scan is over 15 minutes old or absent, no rows match and all three
			// averages are 0.
			Cursor cur = sql.db.rawQuery("Select nswind,ewwind,vecmag from SCIT where rda = ? and epochtime = ? and vecmag > ? and epochtime > ?", new String[] { rda.toUpperCase(Locale.US), "" + String.format(Locale.US, "%d",epoch) ,"1",""+String.format(Locale.US, "%d",dt)});
			
			entries=cur.getCount();
						
			while (cur.moveToNext()){
				nswind+=cur.getLong(cur.getColumnIndex("nswind"));
				ewwind+=cur.getLong(cur.getColumnIndex("ewwind"));
				magwind+=cur.getLong(cur.getColumnIndex("vecmag"));
			}
			
			try {
		    	 cur.close();
			}catch(Exception e){Logger log =new Logger(LOG_TAG);
	        	log.writeException(e);
	        	e.printStackTrace();
			}
		
	} catch (Exception e){
		Log.e(LOG_TAG, "SQL Exception in MSM "+e.toString());
		Logger log =new Logger(LOG_TAG);
    	log.writeException(e);
    	e.printStackTrace();
	}
	
		// Example: rows with nswind 10 and 20 give 15. If the query throws, entries stays 0 and
		// the zero branch runs instead of dividing.
		if (entries >0) {
		nswind = nswind/entries;
		ewwind = ewwind/entries;
		magwind = magwind/entries;
		} else {
			ewwind = 0;
			nswind = 0;
			magwind = 0;
		}
	
		 result.putFloat("ewwind", ewwind);
		 result.putFloat("nswind", nswind);
		 result.putFloat("magwind", magwind);
			
		 return result;
	}
	
}
