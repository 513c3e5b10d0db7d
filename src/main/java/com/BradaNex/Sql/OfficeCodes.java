/*
 * Loads office codes from a comma-separated text file into a WFOCODES table, using the database
 * held by a supplied SqlManager. The constructor reads the file line by line inside one
 * transaction and turns each line into a record. Each record's id gets a one-letter prefix chosen
 * from its state field. A line that throws is skipped without stopping the load. cleanWFOINFO
 * empties the table.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class OfficeCodes
{   private Context     context;
    private SqlManager  sql;
    private static final String   LOG_TAG = OfficeCodes.class.getSimpleName();
    private boolean   verbose = false;

    public OfficeCodes(String filename, Context c, SqlManager s)
    {   this.context = c;
        this.sql   = s;
        File   file = new File(filename);
        // A missing file just logs and returns, leaving the database untouched.
        if(!file.exists())
        {   Log.d(LOG_TAG,"Error opening "+filename);
            return; }
        BufferedReader bufRdr;
        try
        {    bufRdr = new BufferedReader(new FileReader(file),8192);  }
        catch(FileNotFoundException e) { e.printStackTrace();
            Log.e(LOG_TAG,"Error Opening Radar Info File");
            return;  }

        try
        {   String line;
            // All inserts share one transaction; endTransaction in finally commits only if
            // setTransactionSuccessful was reached, so an IOException from readLine rolls back
            // every line read so far.
            sql.db.beginTransaction();
            while((line = bufRdr.readLine())!=null)
            {   String[] values = Tools.BreakPacket(line,",");
                try
                {   insertWFOInfoRecord(values[1],values[0],values[2]);  }
                catch(Exception e) { e.printStackTrace();  }
            }
            try
            {   sql.db.setTransactionSuccessful();
                // The reader is closed only on this normal path.
                bufRdr.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }    }
        catch(IOException e)  {
            e.printStackTrace();
        }
        finally {
            sql.db.endTransaction();
        }
    }

    public void cleanWFOINFO()
    {   try
        {   sql.db.delete("WFOCODES", null, null);  }
        catch (Exception e)
        {  Log.e(LOG_TAG,"No RDAINFO table found"); }    }

    /**
     * Leaves sql null, so cleanWFOINFO on such an instance throws inside its try and only logs.
     */
    public OfficeCodes() {
    }

    private void insertWFOInfoRecord(String id, String city, String state)
    {   ContentValues cv = new ContentValues();
        // Prefix rules in order: PR gives T, HI, AK or GU give P, AS gives N, anything else K.
        // contains() matches anywhere in the field, e.g. state "PR" with id "abc" gives "TABC".
        if(state.contains("PR"))
            cv.put("id","T"+id.toUpperCase(Locale.US));
        else if(state.contains("HI"))
            cv.put("id","P"+id.toUpperCase(Locale.US));
        else if(state.contains("AK"))
            cv.put("id","P"+id.toUpperCase(Locale.US));
        else if(state.contains("GU"))
            cv.put("id","P"+id.toUpperCase(Locale.US));
        else if(state.contains("AS"))
            cv.put("id","N"+id.toUpperCase(Locale.US));
        else
            cv.put("id","K"+id.toUpperCase(Locale.US));
        cv.put("city",city);
        cv.put("state",state);
        try
        {   long ret = sql.db.replace("WFOCODES", null, cv);
            if ( ret == -1 )
                 Log.e(LOG_TAG,"Error inserting Entry!!!");
            else if(verbose)
                 Log.d(LOG_TAG,"Inserted entry "+ret);}
        catch(Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error "+e.toString());  }
        cv.clear();
        if(verbose) Log.d(LOG_TAG,String.format(Locale.US,"WFOCODES INSERT ID %s CITY %s STATE %s ",
                                                id,city,state));
        return;
    }}
