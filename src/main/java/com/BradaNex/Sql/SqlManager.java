/*
 * Opens the app's SQLite database on construction and keeps it in the public db field, which the
 * other methods and callers share. SQLiteOpenHelper calls onCreate on a fresh database and
 * onUpgrade when the stored version differs from DBVERSION. The upgrade drops every table and
 * rebuilds the schema, so stored data is lost. The query helpers pass through to the shared
 * handle, and cleanOld fans one age cutoff out to the per-table cleaners.
 */
package com.BradaNex.Sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

public class SqlManager extends SQLiteOpenHelper {
    private String LOG_TAG = SqlManager.class.getSimpleName();
    private boolean verbose = false;
    public static final String dbName = "PYKL3Radar.sqlite";
    /**
     * Stays null if opening in the constructor failed.
     */
    public SQLiteDatabase db;

    // If you change the database schema, you must increment the database version.
    private static int DBVERSION = 62;


    public SqlManager(Context context) {
        super(context, dbName,null, DBVERSION);
        if(verbose)
            Log.i(LOG_TAG,"Instantiating Database Handler");
        try {
            // Opening here runs onCreate or onUpgrade before the constructor returns, so the
            // schema exists once this call succeeds.
            db = getWritableDatabase();
            db.setLocale(Locale.US);
        } catch (SQLiteException e) {
            Log.e(LOG_TAG,"Error opening Database");
            e.printStackTrace();
        }
    }

    /**
     * After this, isOpen is false, so rawQuery returns null rather than querying.
     */
    public void closeDb()
    {
        db.close();
        db.releaseReference();
        if(verbose)
            Log.i(LOG_TAG,"Closing Database");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table's primary key decides which row the replace calls in SCIT and TVS overwrite.
        // For SCIT the key is epochtime, storm_id and rda together.
        String query = "create table if not exists 'SCIT' (epochtime INTEGER, storm_id TEXT,rda TEXT,lat REAL,lon REAL," +
                "dir REAL,spd REAL,hgt REAL,maxdbz INTEGER, nswind REAL,ewwind REAL,vecmag REAL,volscan INTEGER,primary key(epochtime,storm_id,rda));";
        db.execSQL(query);
        query = "create table if not exists 'HAIL' (epochtime INTEGER, storm_id TEXT,rda TEXT,lat REAL,lon REAL," +
                "poh INTEGER,posh INTEGER,mesh TEXT, volscan INTEGER,primary key(epochtime,storm_id,rda));";
        db.execSQL(query);
        query = "create table if not exists 'MESO' (epochtime INTEGER, storm_id TEXT,rda TEXT,lat REAL,lon REAL," +
                "type INTEGER,typeDesc TEXT, volscan INTEGER,sr INTEGER,rv INTEGER,dv INTEGER," +
                " base TEXT,depth TEXT,maxrvhgt INTEGER, maxfvkts INTEGER,tvs INTEGER,primary key(epochtime,rda,storm_id));";
        db.execSQL(query);
        // TVS adds LLDV to its key, so two rows for one storm, time and site coexist when their
        // LLDV values differ.
        query = "create table if not exists 'TVS' (epochtime INTEGER, storm_id TEXT,rda TEXT,lat REAL,lon REAL," +
                "typeDesc TEXT, volscan INTEGER,LLDV INTEGER,MDV INTEGER,AVGDV INTEGER,TVSTYPE INTEGER,"+
                "primary key(epochtime,rda,storm_id,LLDV));";
        db.execSQL(query);
        query = "create table if not exists 'RDAINFO' (id TEXT,name TEXT,state TEXT,lat REAL,lon REAL,type INTEGER,selectCount INTEGER,lastTimeStamp INTEGER," +
                "primary key(id));";
        db.execSQL(query);
        query = "create table if not exists 'LSR' (itemNumber INTEGER,lat REAL,lon REAL,iconx INTEGER,icony INTEGER,itemType INTEGER," +
                "type TEXT,magnitude TEXT,city TEXT, state TEXT,county TEXT,source TEXT,remarks TEXT,issueEpoch INTEGER," +
                "primary key(itemNumber));";
        db.execSQL(query);
        query = "create table if not exists 'SN2' (lat REAL,lon REAL,elev INTEGER,dir INTEGER,gps INTEGER," +
                "callsign TEXT,email TEXT,phone TEXT,ham TEXT,ham_show TEXT,freq TEXT," +
                "note TEXT,im TEXT,twitter TEXT,web TEXT,epochtime INTEGER," +
                "first TEXT,last TEXT,marker INTEGER,primary key(marker));";
        db.execSQL(query);
        query = "create table if not exists 'WARNINGS' (type INTEGER, expiryepoch INTEGER,WFO TEXT," +
                "ETN INTEGER,numpoints INTEGER,POINTS TEXT,avglat REAL,avglon REAL," +
                "priority INT,primary key(WFO,ETN));";
        db.execSQL(query);
        query = "create table if not exists 'FAVORITES' (favorite TEXT, primary key(favorite));";
        db.execSQL(query);
        query = "create table if not exists 'WFOCODES' (id TEXT,city TEXT,state TEXT, primary key(id));";
        db.execSQL(query);
        // Rows are unique per product time, site and product code, so one site can hold several
        // products stamped with the same time.
        query = "create table if not exists 'RADARPRODUCT' (imagePath TEXT,rda TEXT, productCode INTEGER,volumeNumber INTEGER,volumeScanEpoch INTEGER," +
                "productEpoch INTEGER,vcp INTEGER,nextImageTime INTEGER," +
                "getMax REAL, getMin REAL, getMinLevel REAL,getIncr REAL,getNumberOfLevels INTEGER, getMeanDirection REAL," +
                "getMeanSpeed REAL,getElevation REAL,numberOfRangeBins INTEGER, getRainBias REAL,alt REAL," +
                "rasterwidth INTEGER,rasterheight INTEGER,getTop INTEGER,getBottom INTEGER, enhres INTEGER, " +
                "rangeScaleFactor FLOAT, primary key(productEpoch,rda,productCode));";
        db.execSQL(query);
        // The table is created as LSR, but SQLite matches table names without regard to case, so
        // lsr refers to it. These indexes serve lookups by lat, lon and issue time, and the SN2
        // ones do the same for its columns.
        query = "create INDEX if not exists lat_lsr_idx on lsr(lat);";
        db.execSQL(query);
        query = "create INDEX if not exists lon_lsr_idx on lsr(lon);";
        db.execSQL(query);
        query = "create INDEX if not exists epoch_lsr_idx on lsr(issueEpoch);";
        db.execSQL(query);
        query = "create INDEX if not exists lat_sn2_idx on SN2(lat);";
        db.execSQL(query);
        query = "create INDEX if not exists lon_sn2_idx on SN2(lon);";
        db.execSQL(query);
        query = "create INDEX if not exists epoch_sn2_idx on SN2(epochtime);";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " +
                oldVersion + " to " + newVersion + ", which destroys all old data");
        // All eleven tables from onCreate are dropped, along with SN and SNClient, which IF EXISTS
        // makes harmless when they are absent. Indexes go with their tables, and onCreate then
        // rebuilds everything empty.
        db.execSQL("DROP TABLE IF EXISTS SCIT");
        db.execSQL("DROP TABLE IF EXISTS HAIL");
        db.execSQL("DROP TABLE IF EXISTS MESO");
        db.execSQL("DROP TABLE IF EXISTS TVS");
        db.execSQL("DROP TABLE IF EXISTS RDAINFO");
        db.execSQL("DROP TABLE IF EXISTS LSR");
        db.execSQL("DROP TABLE IF EXISTS SN");
        db.execSQL("DROP TABLE IF EXISTS SNClient");
        db.execSQL("DROP TABLE IF EXISTS SN2");
        db.execSQL("DROP TABLE IF EXISTS WARNINGS");
        db.execSQL("DROP TABLE IF EXISTS FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS WFOCODES");
        db.execSQL("DROP TABLE IF EXISTS RADARPRODUCT");
        onCreate(db);
    }


    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor querySQL(String table,String[]columns,String selection,String[] selectionArgs,
                           String groupBy,String having,String orderBy)
    {
        Cursor cur = db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);
        return cur;
    }

    /**
     * Returns null when the database is closed or the query throws. An empty argument array is
     * bound, so the query must contain no ? placeholders.
     */
    public Cursor rawQuery(String query)
    {
        Cursor cur = null;
        if(db.isOpen())
        {
            try {
                cur = db.rawQuery(query, new String[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cur;
    }

    public void cleanOld(int minutes)
    {
        // This is the cutoff in epoch seconds: with minutes 30 and a clock at 1,000,000 s it is
        // 998,200. minutes*60 is computed in int before widening, so this holds only for minutes
        // up to about 35.7 million.
        long epochtime = (System.currentTimeMillis()/1000)-(minutes*60);
        if(verbose)
            Log.i(LOG_TAG,"Cleaning Database Info older than "+epochtime);
        // Each cleaner receives the same cutoff and the shared handle. SCIT and TVS delete rows
        // whose epochtime is at or before it.
        SCIT scit = new SCIT();
        scit.cleanSCIT(db, epochtime);
        HAIL hail = new HAIL();
        hail.cleanHAIL(db, epochtime);
        MESO meso = new MESO();
        meso.cleanMESO(db, epochtime);
        TVS tvs = new TVS();
        tvs.cleanTVS(db, epochtime);
        RadarData.cleanRADARPRODUCT(db, epochtime);
    }
}
