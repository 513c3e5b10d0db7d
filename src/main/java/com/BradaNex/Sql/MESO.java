/*
 * Stores and queries rows of a MESO table of storm records that carry a numeric type and a type
 * description, through a database handle the caller supplies. cleanMESO deletes rows at or before
 * a cutoff time. insertMESORecord uses replace, so a conflicting row is overwritten. The two
 * counts and the static max-epoch lookup filter by an uppercased rda code that matches what
 * inserts store. Write errors are logged and not rethrown.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class MESO
{    private String    LOG_TAG = MESO.class.getSimpleName();
     private boolean   verbose = false;
     public void       cleanMESO(SQLiteDatabase db,long epochtime)
    {   String query=String.format(Locale.US, "epochtime <= %d", epochtime);
        if(verbose) Log.d(LOG_TAG,"Removing entries older than "+epochtime);
        try
        {  db.delete("MESO", query, null);
           return;            }
        catch (Exception e) {
            Log.e(LOG_TAG,"No MESO table found");
            return;   }    }

    /**
     * Unlike the hail insert, rda comes before the storm ID here, so callers must not swap the two
     * strings; both are uppercased, while typeDesc is stored as given.
     */
    public void      insertMESORecord(SQLiteDatabase db, long epochtime, String rda, String ID, double lat, double lon, short type,
                         String typeDesc, short volScan)
    {   ContentValues cv = new ContentValues();
        cv.put("epochtime", epochtime);
        cv.put("storm_id", ID.toUpperCase());
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("type", type);
        cv.put("rda", rda.toUpperCase());
        cv.put("typeDesc", typeDesc);
        cv.put("volscan", volScan);
        try {
            // Returns -1 on failure; a row conflicting on a unique constraint is replaced, not
            // duplicated.
            long ret = db.replace("MESO", null, cv);

            if ( ret == -1 )
                 Log.e(LOG_TAG,"Error inserting Entry!!!");
            else if(verbose)
                 Log.d(LOG_TAG,"Inserted entry "+ret);}
        catch(Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error "+e.toString());
        }
        cv.clear();
        if(verbose) Log.d(LOG_TAG,String.format(Locale.US,"MESO INSERT %s ID TIME %d LAT %.2f LON %.2f TYPE %s RDA %s %s",
                     ID,epochtime,lat,lon,type,rda.toLowerCase(),typeDesc));
        return;    }

    /**
     * Count queries always yield one row, so the result is 0 rather than an error when no rows
     * match this time and site.
     */
    public int       countMESOEntries(SQLiteDatabase db, long epochtime, String rda)    {
        int retval;
        Cursor cur = db.rawQuery("Select count(storm_id) as entries from MESO where epochtime=? and rda=?",new String[]{String.valueOf(epochtime),rda.toUpperCase()});
        if (cur.moveToNext())
        {   retval = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); } }
        else
        {   retval = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); } }
        return(retval);    }

    /**
     * Same count for one volume scan number at the site.
     */
    public int       countMESOEntries(SQLiteDatabase db, short volscan, String rda)    {
        int retval;
        Cursor cur = db.rawQuery("Select count(storm_id) as entries from MESO where volscan=? and rda=?",new String[]{String.valueOf(volscan),rda.toUpperCase()});
        if (cur.moveToNext())
        {   retval = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); } }
        else
        {   retval = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); } }
        return(retval);    }

    /**
     * max() gives a single row, NULL when the site has no rows; the else branch returns 0 only if
     * no row comes back.
     */
    public static long getMostRecentMESOEpoch(SQLiteDatabase db, String rda)
    {   long   l;
        Cursor cur = db.rawQuery("Select max(epochtime) as time from MESO where rda=?",new String[]{rda.toUpperCase()});
        if(cur.moveToNext())
        {   l = cur.getLong(cur.getColumnIndex("time"));
            try { cur.close();  } catch(Exception ex) { ex.printStackTrace();  } }
        else
        {   try { cur.close();  } catch(Exception ex) { ex.printStackTrace();  }
            l = 0L; }
        return(l);    }}
