/*
 * Writes and reads rows of a HAIL table of per-storm hail records through a database handle the
 * caller supplies. Inserts use replace, so a row that clashes with a unique constraint overwrites
 * the old one. cleanHAIL deletes rows at or before a cutoff time. The count and max-epoch queries
 * uppercase the rda argument just as inserts store it, so a lowercase code still matches. Write
 * failures are logged and swallowed, but a failing rawQuery in the read methods propagates to the
 * caller.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class HAIL
{    private String    LOG_TAG = HAIL.class.getSimpleName();
     private boolean   verbose = false;
     public void       cleanHAIL(SQLiteDatabase db, long epochtime)
   {   String query=String.format(Locale.US,"epochtime <= %d", epochtime);
       if(verbose) Log.d(LOG_TAG,"Removing entries older than "+epochtime);
       try
        {  db.delete("HAIL", query, null);
           return;        }
        catch (Exception e) {
            Log.e(LOG_TAG,"No Hail table found");
            return;
        }}

    /**
     * Storm ID and rda are uppercased before storage, poh and posh are widened to int and volscan
     * stays a short; no failure reaches the caller.
     */
    public void insertHailRecord(SQLiteDatabase db, long epochtime, String ID, String rda, double lat, double lon, short poh,
             short posh, String mesh, short volscan)
    {   ContentValues cv = new ContentValues();
        cv.put("epochtime", epochtime);
        cv.put("storm_id", ID.toUpperCase());
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("poh", (int) poh);
        cv.put("posh", (int) posh);
        cv.put("mesh", mesh);
        cv.put("volscan", volscan);
        cv.put("rda", rda.toUpperCase());
        try
        {   long ret = db.replace("HAIL", null, cv);
            if ( ret == -1 )
                 Log.e(LOG_TAG,"Error inserting Entry!!!");
            else if(verbose)
                 Log.d(LOG_TAG,"Inserted entry "+ret+" RDA "+rda);}
        catch(Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error "+e.toString());
        }
        cv.clear();
        if(verbose) Log.d(LOG_TAG,String.format(Locale.US,"HAIL INSERT %s ID TIME %d LAT %.2f LON %.2f POSH %d POH %d MESH %s RDA %s volscan %d",
                                            ID,epochtime,lat,lon,posh,poh,mesh,rda.toUpperCase(),volscan));
        return;
    }

    /**
     * Counts rows for one site that have a non-null storm_id; a count query always returns exactly
     * one row, so the first branch is taken and the value is 0 when nothing matches.
     */
    public int countHailEntries(SQLiteDatabase db, String rda)
    {   int value;
        Cursor cur = db.rawQuery("Select count(storm_id) as entries from HAIL where rda=?",new String[]{rda.toUpperCase()});
        if (cur.moveToNext())
        {   value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return(value);
    }

    /**
     * Same count, also limited to rows whose epochtime equals the given value.
     */
    public int countHailEntries(SQLiteDatabase db, long epochtime, String rda)
    {   int value;
        Cursor cur = db.rawQuery("Select count(storm_id) as entries from HAIL where epochtime=? and rda=?",new String[]{String.valueOf(epochtime),rda.toUpperCase()});
        if (cur.moveToNext())
        {   value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return(value);
    }

    /**
     * Same count, limited to one volume scan number for the site instead of a time.
     */
    public int countHailEntries(SQLiteDatabase db, short volscan, String rda)
    {   int value;
        Cursor cur = db.rawQuery("Select count(storm_id) as entries from HAIL where volscan=? and rda=?",new String[]{String.valueOf(volscan),rda.toUpperCase()});
        if (cur.moveToNext())
        {   value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            value = cur.getInt(0);
            try {
                cur.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return(value);
    }

    /**
     * Static, so it needs no instance; max() returns one row that is NULL when the site has no
     * rows, and the else branch's 0 is a fallback if no row comes back at all.
     */
    public static long getMostRecentHailEpoch(SQLiteDatabase db, String rda)
    {   long   l;
        Cursor cur = db.rawQuery("Select max(epochtime) as time from HAIL where rda = ?",new String[]{rda.toUpperCase()});
        if(cur.moveToNext())
        {   l = cur.getLong(cur.getColumnIndex("time"));
            try { cur.close();  } catch(Exception ex) { ex.printStackTrace();  } }
        else
        {   l=0L;
            try { cur.close();  } catch(Exception ex) { ex.printStackTrace();  } }
        return(l);    }}
