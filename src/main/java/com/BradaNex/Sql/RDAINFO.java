/*
 * Maintains a RDAINFO table of site records with name, state, position and a type code, through a
 * handle the caller supplies. It can clear the table, insert or replace one record with an
 * uppercased id, and count rows with a non-null id. Errors in clearing and inserting are logged,
 * not thrown.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

public class RDAINFO {
    private String    LOG_TAG = RDAINFO.class.getSimpleName();
    private boolean verbose = false;

    public void       cleanRDAINFO(SQLiteDatabase db)
    {   try
        {   db.delete("RDAINFO", null, null);
            return;         }
        catch (Exception e) {
            Log.e(LOG_TAG,"No RDAINFO table found");
            return;  }    }
    /**
     * The id is uppercased before storage; replace overwrites a row that conflicts on a unique
     * constraint, and -1 is only logged.
     */
    public void       insertRDAINFORecord(SQLiteDatabase db, String ID, String name, String state, double lat, double lon,
                                          short type)
    {   ContentValues cv = new ContentValues();
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("name", name);
        cv.put("state",state);
        cv.put("type",type);
        cv.put("id", ID.toUpperCase());
        try
        {   long ret = db.replace("RDAINFO", null, cv);

            if ( ret == -1 )
                Log.e(LOG_TAG,"Error inserting Entry!!!");
            else if(verbose)
                Log.d(LOG_TAG,"Inserted entry "+ret);}
        catch(Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error "+e.toString());
        }
        cv.clear();
        if(verbose) Log.d(LOG_TAG,String.format(Locale.US,"RDAINFO INSERT ID %s CITY %s STATE %s LAT %.2f LON %.2f TYPE %d",
                ID,name,state,lat,lon,type));
        return;    }

    public int       countRDAINFOEntries(SQLiteDatabase db)
    {   int value;
        // count(id) counts only rows where id is not null.
        Cursor cur = db.rawQuery("Select count(id) as entries from RDAINFO",null);
        // The count query always returns one row, so an empty table gives 0.
        if (cur.moveToNext())
        {   value = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); } }
        else
        {   value = cur.getInt(0);
            try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); }   }
        return(value);
    }}
