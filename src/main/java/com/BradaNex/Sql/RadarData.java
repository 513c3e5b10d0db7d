/*
 * Stores and queries radar product records in the RADARPRODUCT table of the database held by the
 * SqlManager passed in. The String constants used by insertSql and getScanParameters serve both as
 * Bundle keys and as column names, so insertSql copies a Bundle straight into a row and
 * getScanParameters rebuilds a Bundle from one. Reads filter by site id and product code,
 * lowercasing the site id and binding the code as decimal text, then order or aggregate by
 * productEpoch to reach the newest rows. cleanRADARPRODUCT removes rows up to a given epoch, and
 * every method is static with no shared state beyond the logger.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RadarData
{
    /**
     * Each constant used below names both a Bundle key and a RADARPRODUCT column, so renaming one
     * changes the key callers must put and the column read or written at the same time.
     */
    public static final String imagePath      = "imagePath";
    public static final String messageType    = "messageType";
    public static final String numberOfRangeBins            = "numberOfRangeBins";
    public static final short receivedRadarData = 10001;
    public static final String rda   = "rda";
    public static final String productCode = "productCode";
    public static final String volumeNumber = "volumeNumber";
    public static final String volumeScanEpoch = "volumeScanEpoch";
    public static final String productEpoch = "productEpoch";
    public static final String vcp = "vcp";
    public static final String nextImageTime   = "nextImageTime";
    public static final String getMax                    =  "getMax";
    public static final String getMin                    =  "getMin";
    public static final String getMinLevel               =  "getMinLevel";
    public static final String getIncr                   =  "getIncr";
    public static final String getNumberOfLevels         =  "getNumberOfLevels";
    public static final String getElevation              =  "getElevation";
    public static final String getRainBias               =  "getRainBias";
    public static final String rasterheight              =  "rasterheight";
    public static final String rasterwidth               =  "rasterwidth";
    public static final String getTop                    =  "getTop";
    public static final String getBottom                 =  "getBottom";
    public static final String alt                       =  "alt";
    public static final String rangeScaleFactor          =  "rangeScaleFactor";
    public static final String getMeanSpeed              =  "getMeanSpeed";
    public static final String enhres                    =  "enhres";
    public static final String getMeanDirection          =  "getMeanDirection";
    private static final boolean verbose = false;
    private static final String LOG_TAG = RadarData.class.getSimpleName();
    private Context mContext;
    /**
     * Shared file logger for the static methods, used alongside android Log output.
     */
    private static Logger log = new Logger(LOG_TAG);

    /**
     * Copies the Bundle fields into one ContentValues row and writes it with replace, so a row
     * that conflicts on a unique key replaces the old one rather than failing. Bundle getters
     * return 0 or null for a missing key or one stored under another type, so the caller must put
     * each field with the type read here, e.g. productCode as a short and numberOfRangeBins as an
     * int.
     */
    public static void insertSql(SqlManager sql, Bundle parms)
    {
        log.writeLog("Wrote SQL " + parms.getString(RadarData.rda) + " " + parms.getShort(RadarData.productCode));
        ContentValues cv = new ContentValues();
        cv.put(RadarData.imagePath, parms.getString(RadarData.imagePath));
        cv.put(RadarData.rda, parms.getString(RadarData.rda));
        cv.put(RadarData.productCode, parms.getShort(RadarData.productCode));
        cv.put(RadarData.volumeNumber, parms.getShort(RadarData.volumeNumber));
        cv.put(RadarData.volumeScanEpoch, parms.getLong(RadarData.volumeScanEpoch));
        cv.put(RadarData.productEpoch, parms.getLong(RadarData.productEpoch));
        cv.put(RadarData.vcp, parms.getShort(RadarData.vcp));
        cv.put(RadarData.nextImageTime, parms.getLong(RadarData.nextImageTime));
        cv.put(RadarData.getMax, parms.getFloat(RadarData.getMax));
        cv.put(RadarData.getMin, parms.getFloat(RadarData.getMin));
        cv.put(RadarData.getMinLevel, parms.getFloat(RadarData.getMinLevel));
        cv.put(RadarData.getIncr, parms.getFloat(RadarData.getIncr));
        cv.put(RadarData.getNumberOfLevels, parms.getShort(RadarData.getNumberOfLevels));
        cv.put(RadarData.getMeanDirection, parms.getFloat(RadarData.getMeanDirection));
        cv.put(RadarData.getMeanSpeed, parms.getFloat(RadarData.getMeanSpeed));
        cv.put(RadarData.getElevation, parms.getFloat(RadarData.getElevation));
        cv.put(RadarData.numberOfRangeBins, parms.getInt(RadarData.numberOfRangeBins));
        cv.put(RadarData.getRainBias, parms.getFloat(RadarData.getRainBias));
        cv.put(RadarData.alt, parms.getFloat(RadarData.alt));
        cv.put(RadarData.rasterwidth, parms.getShort(RadarData.rasterwidth));
        cv.put(RadarData.rasterheight, parms.getShort(RadarData.rasterheight));
        cv.put(RadarData.getTop, parms.getShort(RadarData.getTop));
        cv.put(RadarData.getBottom, parms.getShort(RadarData.getBottom));
        cv.put(RadarData.rangeScaleFactor, parms.getFloat(RadarData.rangeScaleFactor));
        cv.put(RadarData.enhres, parms.getInt(RadarData.enhres));

        try
        {
            // replace signals a failed write by returning -1, and thrown exceptions are caught
            // below, so no error ever reaches the caller.
            if (sql.db.replace("RADARPRODUCT", null, cv) == -1)
            {
                Log.e(LOG_TAG, "Error inserting Entry!!!");
                log.writeLog("Error inserting Entry!!!");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.writeException(e);
            Log.e(LOG_TAG, "Error " + e.toString());
        }
        cv.clear();
    }

    /**
     * Deletes every row whose productEpoch is at or before epochtime; e.g. epochtime 5000 removes
     * rows at 5000 and 4999 but keeps 5001. The number is formatted into the where clause with %d,
     * so no bind arguments are passed.
     */
    public static void cleanRADARPRODUCT(SQLiteDatabase db, long epochtime)
    {
        String query = String.format(Locale.US, "%s <= %d",RadarData.productEpoch, epochtime);
        try
        {
            db.delete("RADARPRODUCT", query, null); //second arg is the where clause, third is its args
        }
        catch(Exception e)
        {
            // A missing table or any other delete failure is only logged, and the caller cannot
            // tell it happened.
            log.writeException(e);
            Log.e(LOG_TAG, "No Radar table found");
            log.writeLog("Exception deleting old radar entries " + epochtime);
        }
    }

    /**
     * Returns the largest productEpoch for the site and product code, or 0 when the cursor gives
     * no row. max() without GROUP BY yields a single row, so the loop body runs at most once and
     * returns from inside after closing the cursor.
     */
    public static long getMostRecentRadarProductEpoch(SqlManager sql, String rda, int productCode)
    {
        log.writeLog("getMostRecentRadarProductEpoch " + rda + " PC:"+productCode);
        long rv = 0;
        String query = "SELECT max("+RadarData.productEpoch+") AS " + RadarData.productEpoch + "  from RADARPRODUCT where " + RadarData.rda + " = ? AND " + RadarData.productCode + " = ?";
        // Site ids are lowercased before binding, so stored rda values must be lowercase to match;
        // the product code is bound as its decimal text, e.g. 94 becomes "94".
        Cursor cur = sql.db.rawQuery(query, new String[]{rda.toLowerCase(Locale.US), (String.format(Locale.US, "%d", productCode))});
        while (cur.moveToNext())
        {
            rv = cur.getLong(cur.getColumnIndex(RadarData.productEpoch));
            try
            {
                cur.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                log.writeException(ex);
            }
            log.writeLog("Most recent epoch " + rv);
            return rv;
        }
        try
        {
            cur.close();
        }
        catch(Exception ex)
        {
            log.writeException(ex);
            ex.printStackTrace();
            log.writeLog("Exception getMostRecentRadarProductEpoch");
        }
        return 0;
    }


    /**
     * Returns volumeNumber from the row with the highest productEpoch for the site and product
     * code, or 0 when none matches. Any exception while querying or reading logs a message and
     * ends the process with System.exit(0), so the caller gets no return value in that case.
     */
    public static short getMostRecentVolumeScanNumber(Context c, SqlManager sql, String siteid, int productCode)
    {
        Cursor cur = null;
        try
        {
            String query = "SELECT " + RadarData.volumeNumber + " from RADARPRODUCT where " + RadarData.rda + " = ? AND " + RadarData.productCode + " = ?"+
                    " ORDER BY " + RadarData.productEpoch +" DESC LIMIT 1";

            cur = sql.db.rawQuery(query, new String[]{siteid.toLowerCase(Locale.US), (String.format(Locale.US,"%d",productCode))});
            while (cur.moveToNext())
            {
                short volscannum = cur.getShort(cur.getColumnIndex(RadarData.volumeNumber));
                try
                {
                    cur.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    log.writeException(ex);
                }
                log.writeLog("Most recent VSN " + volscannum);
                return volscannum;
            }
        }
        catch(Exception e)
        {
            log.writeLog("Failure in trying to use the DB after restore (or the DB is not available");
            RadarMain r = (RadarMain) c;
            System.exit(0);
        }
        try
        {
            cur.close();
        }
        catch(Exception ex)
        {
            log.writeException(ex);
            ex.printStackTrace();
            log.writeLog("Exception getMostRecentVolumeScanNumber " + siteid + " "+productCode);
        }
        return 0;
    }

    /**
     * Returns up to numI imagePath values for the site and product code, newest productEpoch
     * first. The array is sized from the cursor count, so it holds exactly the rows returned; with
     * no match it is empty and an error is logged. numI is placed into the LIMIT text rather than
     * bound.
     */
    public static String[] getFileList(SqlManager sql, String rda, int pC, int numI)
    {
        String query = "SELECT " + RadarData.imagePath + " from RADARPRODUCT where " + RadarData.rda + " = ? AND " + RadarData.productCode + " = ?"+
                " ORDER BY " + RadarData.productEpoch + " DESC LIMIT " + numI;

        Cursor cur = sql.db.rawQuery(query, new String[]{rda.toLowerCase(Locale.US), (String.format(Locale.US,"%d", pC))});
        String[] filelist = new String[cur.getCount()];
        if (cur.getCount()==0)
        {
            Log.e(LOG_TAG, "No files found for " + rda +" PC:"+pC);
        }
        int rec = 0;
        while (cur.moveToNext())
        {
            filelist[rec] = cur.getString(cur.getColumnIndex(RadarData.imagePath));
            rec++;
        }
        try
        {
            cur.close();
        }
        catch(Exception ex)
        {
            log.writeException(ex);
            ex.printStackTrace();
            log.writeLog("Exception getFileList " + rda+ " " +pC +" "+numI);
        }
        return filelist;
    }

    /**
     * Loads the row with the exact site, product code and productEpoch into a new Bundle under the
     * same keys insertSql reads, so it can be handled like the Bundle that created the row.
     * imagePath, productCode, volumeNumber and volumeScanEpoch are not copied back, and if several
     * rows match, each pass overwrites the keys so the last row wins.
     */
    public static Bundle getScanParameters(SqlManager sql, String rda, int productCode, long productEpoch)
    {
        Format sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z ", Locale.US);
        // productEpoch is multiplied by 1000 because Date takes milliseconds, so the stored value
        // is treated as seconds; e.g. 1000 becomes 1,000,000 ms.
        log.writeLog(String.format("getScanParameters " + rda + " PC:"+productCode+" prodEp: (" + productEpoch +") " + sdf.format( new Date (productEpoch*1000))));
        Bundle b = new Bundle();
        String query = "SELECT * from RADARPRODUCT where " + RadarData.rda + " = ? AND " + RadarData.productCode + " = ? and " + RadarData.productEpoch +" = ?";

        Cursor cur = sql.db.rawQuery(query, new String[]{ rda.toLowerCase(Locale.US), (String.format(Locale.US,"%d", productCode)), (String.format(Locale.US,"%d", productEpoch))});
        while (cur.moveToNext())
        {
            b.putLong(RadarData.productEpoch, cur.getLong(cur.getColumnIndex(RadarData.productEpoch)));
            b.putShort(RadarData.vcp, cur.getShort(cur.getColumnIndex(RadarData.vcp)));
            b.putLong(RadarData.nextImageTime, cur.getLong(cur.getColumnIndex(RadarData.nextImageTime)));
            b.putFloat(RadarData.getMax, cur.getFloat(cur.getColumnIndex(RadarData.getMax)));
            b.putFloat(RadarData.getMin, cur.getFloat(cur.getColumnIndex(RadarData.getMin)));
            b.putFloat(RadarData.getMinLevel, cur.getFloat(cur.getColumnIndex(RadarData.getMinLevel)));
            b.putFloat(RadarData.getIncr, cur.getFloat(cur.getColumnIndex(RadarData.getIncr)));
            b.putShort(RadarData.getNumberOfLevels, cur.getShort(cur.getColumnIndex(RadarData.getNumberOfLevels)));
            b.putFloat(RadarData.getMeanDirection, cur.getFloat(cur.getColumnIndex(RadarData.getMeanDirection)));
            b.putFloat(RadarData.getMeanSpeed, cur.getFloat(cur.getColumnIndex(RadarData.getMeanSpeed)));
            b.putFloat(RadarData.getElevation, cur.getFloat(cur.getColumnIndex(RadarData.getElevation)));
            b.putShort(RadarData.numberOfRangeBins, cur.getShort(cur.getColumnIndex(RadarData.numberOfRangeBins)));
            b.putFloat(RadarData.getRainBias, cur.getFloat(cur.getColumnIndex(RadarData.getRainBias)));
            b.putShort(RadarData.rasterwidth, cur.getShort(cur.getColumnIndex(RadarData.rasterwidth)));
            b.putShort(RadarData.rasterheight, cur.getShort(cur.getColumnIndex(RadarData.rasterheight)));
            b.putShort(RadarData.getTop, cur.getShort(cur.getColumnIndex(RadarData.getTop)));
            b.putShort(RadarData.getBottom, cur.getShort(cur.getColumnIndex(RadarData.getBottom)));
            b.putString(RadarData.rda, cur.getString(cur.getColumnIndex(RadarData.rda)));
            b.putFloat(RadarData.alt, cur.getFloat(cur.getColumnIndex(RadarData.alt)));
            b.putFloat(RadarData.rangeScaleFactor, cur.getFloat(cur.getColumnIndex(RadarData.rangeScaleFactor)));
            b.putInt(RadarData.enhres, cur.getInt(cur.getColumnIndex(RadarData.enhres)));
        }
        try
        {
            cur.close();
        }
        catch(Exception ex)
        {
            log.writeException(ex);
            ex.printStackTrace();
            log.writeLog("Exception getScanParms " + rda+ " PC:" + productCode +" prodEp:" + productEpoch);
        }
        // VALID is true only when a row matched and filled the Bundle. When no row matched the
        // Bundle holds nothing else and VALID is false.
        b.putBoolean("VALID", !b.isEmpty());
        return b;
    }


    /**
     * Returns up to numI productEpoch values for the site and product code, newest first, in an
     * array sized from the cursor count. It uses the same filter, order and limit as getFileList,
     * but logs nothing when no row matches and an empty array comes back.
     */
    public static long[] getEpochTimes(SqlManager sql, String rda, int pC, int numI)
    {
        String query = String.format(Locale.US, "SELECT " + RadarData.productEpoch + " from RADARPRODUCT where " + RadarData.rda + " = ? AND " + RadarData.productCode + " = ? order by " +
                RadarData.productEpoch +" DESC LIMIT " + numI);

        Cursor cur = sql.db.rawQuery(query, new String[]{rda.toLowerCase(Locale.US), (String.format(Locale.US,"%d", pC))});
        long[] filelist = new long[cur.getCount()];
        int rec = 0;
        while (cur.moveToNext())
        {
            filelist[rec] = cur.getLong(cur.getColumnIndex(RadarData.productEpoch));
            rec++;
        }
        try
        {
            cur.close();
        }
        catch(Exception ex)
        {
            log.writeException(ex);
            ex.printStackTrace();
        }
        return filelist;
    }
}
