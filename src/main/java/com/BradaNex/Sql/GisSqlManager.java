/*
 * Opens, checks and closes a read-write SQLite database file kept in the app's database folder.
 * initializeGisSql first tries to open the file. If that throws, it deletes the file and returns
 * true. Otherwise it closes that first handle, reopens the file through OpenDB with a US locale,
 * keeps the result in the public sqlgis field and returns false. CloseDB closes and releases that
 * shared handle and sets the field to null, so sqlgis is usable only between a false-returning
 * initializeGisSql and CloseDB.
 */
package com.BradaNex.Sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;

import java.io.File;
import java.util.Locale;

public class GisSqlManager
{   private static String      DB_PATH          = Constants.appPath+"database/";
    private static String      DB_NAME          = "gissql";
    public SQLiteDatabase      sqlgis;
    private Context            context;
    private static boolean     verbose          = false;
    private static String      LOG_TAG          = GisSqlManager.class.getSimpleName();
    
    /**
     * Keeps a reference to the passed context.
     * 
     * @param c
     */
    public GisSqlManager(Context c)
    {   if(verbose) Log.d(LOG_TAG,"GisSqlManager Instantiated");
        this.context = c;
    }
    /** Checks whether the database can be opened; if not, the database file is deleted.
     * Returns true when the database was missing or could not be opened, false when it was reopened. */
    public boolean initializeGisSql()
    {   boolean      ret=false;
        try {
            // OPEN_READWRITE without a create flag does not create the file, so a missing or
            // unreadable database throws SQLiteException, which the catch below handles.
            sqlgis = SQLiteDatabase.openDatabase(DB_PATH   + DB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
        }
        catch (SQLiteException ex)
        {
            Logger log = new Logger(LOG_TAG);
            log.writeException(ex);
            Log.e(LOG_TAG, "Database does not exist");
            try
            {   File file = new File(DB_PATH+DB_NAME);
                // The delete result is ignored; ret becomes true whether or not a file was
                // actually removed.
                file.delete();
                ret = true;
            }
            catch(Exception z) {
                log.writeException(z);
                z.printStackTrace();
                ret = true; }
        }
        finally {
            // When the open threw and sqlgis was still null, this return inside finally takes
            // over, so the method yields true.
            if(sqlgis==null) return(true);
            // The first handle only proves the file opens; it is closed here and, on the success
            // path, reopened by OpenDB just after.
            sqlgis.close(); }
        if(!ret) OpenDB();
        return(ret);
    }
    
    private SQLiteDatabase OpenDB() {
        // Nothing catches a failure here, so an open error at this point propagates out of
        // initializeGisSql.
        sqlgis = SQLiteDatabase.openDatabase(DB_PATH+File.separator+DB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
        sqlgis.setLocale(Locale.US);
        return(sqlgis);    }
    
    public void CloseDB() {
        if(verbose) Log.d(LOG_TAG,"CloseDB Called");
        if(sqlgis!=null)
        {   sqlgis.close();
            sqlgis.releaseReference();
            if(verbose) Log.d(LOG_TAG,"CloseDB Called in CloseDB");     }
         else { if(verbose) Log.d(LOG_TAG,"CloseDB failed as sqlgis was not null");}
        // The field is nulled in both branches, so a repeated CloseDB takes the else branch and
        // does nothing else.
        sqlgis = null;    }}
