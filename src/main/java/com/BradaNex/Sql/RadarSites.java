/*
 * Maintains the RDAINFO table of radar sites and answers lookups against it. The constructor
 * reloads the table from a comma-separated file and stores ids in uppercase, after which the
 * static methods query it by id or by nearness to a point. Most lookups uppercase the requested
 * id, and those that build SQL text double single quotes first. Several methods fall back to the
 * site id "kfws" or fixed values when the database or cursor is missing. SiteData is a holder that
 * sorts by distance.
 */
package com.BradaNex.Sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class RadarSites
{
    private static final boolean verbose = false;
    private static final String LOG_TAG = RadarSites.class.getSimpleName();
    /**
     * Static, so each new RadarSites replaces the Context for all instances.
     */
    private static Context context;
    private SqlManager sql;
    public int radarEntries;

    /**
     * Rebuilds RDAINFO from filename. If the file does not exist nothing changes; otherwise the
     * table is emptied first, outside the transaction, and each line with at least six
     * comma-separated fields becomes one row. A line whose numbers fail to parse is skipped
     * without stopping the load.
     */
    public RadarSites(String filename, Context c, SqlManager s)
    {
        context = c;
        sql = s;

        File file = new File(filename);
        if (!file.exists())
        {
            Log.d(LOG_TAG, "Error opening " + filename);
            return;
        }
        cleanRDAINFO();
        String line;
        BufferedReader bufRdr;
        try
        {
            bufRdr = new BufferedReader(new FileReader(file), 8192);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            Log.e(LOG_TAG, "Error Opening Radar Info File");
            return;
        }
        try
        {
            sql.db.beginTransaction();
            while ((line = bufRdr.readLine()) != null)
            {
                String[] values = Tools.BreakPacket(line, ",");
                // Fewer than six fields means values[5] does not exist, so the line is dropped;
                // e.g. "X,Name,ST,-97.0,33.0" has five fields and is skipped.
                if (values.length <= 5) continue;
                try
                {
                    // Field 4 is passed as the latitude and field 3 as the longitude, because
                    // insertRDAInfoRecord takes LAT before LON; field 5 becomes the short type.
                    insertRDAInfoRecord(values[0], values[1], values[2], Double.parseDouble(values[4]),
                            Double.parseDouble(values[3]), Short.parseShort(values[5]));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                // Marking success before endTransaction in the finally block makes the inserts
                // commit. If readLine throws, this is skipped and the inserts roll back, while the
                // delete done before the transaction stays in effect.
                sql.db.setTransactionSuccessful();
                bufRdr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            sql.db.endTransaction();
        }
    }

    /**
     * Returns the id lowercased when exactly one RDAINFO row has it, and "kfws" when the
     * SqlManager is null, its database is closed or the count is not one. E.g. input "Abc"
     * matching stored "ABC" returns "abc", the case RadarData lookups use.
     */
    public static String verifyRda(SqlManager sql, String rdaLocation)
    {
        if (sql == null) return "kfws";
        if (! sql.db.isOpen()) return "kfws";

        // Doubling quotes keeps the value inside the SQL string literal; e.g. O'X is written as
        // 'O''X'.
        String query = String.format(Locale.US, "SELECT id from RDAINFO where id = '%s'", rdaLocation.toUpperCase(Locale.US).replace("'", "''"));

        Cursor cursor = sql.rawQuery(query);
        if (cursor.getCount() == 1)
        {
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return rdaLocation.toLowerCase(Locale.US);
        }
        else
        {
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return "kfws";
        }
    }

    /**
     * A null where clause deletes every row; a missing table is logged rather than thrown.
     */
    public void cleanRDAINFO()
    {
        try
        {
            sql.db.delete("RDAINFO", null, null); //second arg is the where clause, third is its args
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, "No RDAINFO table found");
        }
    }

    /**
     * replace inserts the site or, on a conflicting unique key, replaces the existing row;
     * failures are only logged.
     */
    private void insertRDAInfoRecord(String ID, String NAME, String ST, double LAT, double LON, short TYPE)
    {
        ContentValues cv = new ContentValues();
        cv.put("lat", LAT);
        cv.put("lon", LON);
        cv.put("name", NAME);
        cv.put("state", ST);
        cv.put("type", TYPE);
        // store the IDs uppercase
        cv.put("id", ID.toUpperCase(Locale.US));
        try
        {
            if (sql.db.replace("RDAINFO", null, cv) == -1)
            {
                Log.e(LOG_TAG, "Error inserting Entry!!!");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error " + e.toString());
        }
        cv.clear();
    }

    /**
     * Returns the site's type, or -1 when no row matches; if several match, the last one read
     * wins.
     */
    public static short getRadarType(SqlManager sql, String site)
    {
        short i = -1;
        String query = String.format(Locale.US, "SELECT type from RDAINFO where id = '%s'",site.toUpperCase(Locale.US).replace("'", "''"));

        Cursor cursor = sql.rawQuery(query);
        while (cursor.moveToNext())
        {
            i = cursor.getShort(cursor.getColumnIndex("type"));
        }
        try
        {
            cursor.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return i;
    }

    /**
     * Builds a Location from the site's lat and lon and stores its type text as the provider name.
     * With no matching row the Location keeps its initial coordinates and empty provider; only a
     * null cursor switches to the fixed fallback coordinates and provider "0".
     */
    public static Location getRadarLocation(SqlManager s, String site)
    {
        Location loc = new Location("");
        String query = String.format(Locale.US, "SELECT * FROM RDAINFO WHERE id = '%s' LIMIT 1", site.toUpperCase(Locale.US).replace("'", "''"));

        Cursor cursor = s.rawQuery(query);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
                loc.setProvider(cursor.getString(cursor.getColumnIndex("type")));
            }
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            loc.setLatitude(33.6);
            loc.setLongitude(-101.9);
            loc.setProvider("0");
        }
        return loc;
    }

    /**
     * Returns up to count site ids, nearest first, ranked by a squared planar distance computed in
     * SQL. Slots past the rows returned stay null, and LIMIT count keeps the loop inside the
     * array.
     */
    public static String[] getClosestXSites(SqlManager s, int count, float lat, float lon, boolean tdwrs)
    {
        String[] locations = new String[count];
        String query;
        // Scaling the longitude term by cos² of the latitude shrinks east-west gaps away from the
        // equator; e.g. at lat 60 cos² is 0.25, so a 1 degree longitude gap adds a quarter of what
        // a 1 degree latitude gap adds to the sum.
        double cosLat = Math.pow(Math.cos(Math.toRadians(lat)), 2);
        if (tdwrs)
        {
            // Ordering by the squared value gives the same order as ordering by its square root,
            // so no root is taken. With tdwrs set, every site type qualifies.
            query = String.format(Locale.US, "SELECT id, ((69.1 * (lat - %f))*(69.1 * (lat - %f)) +  ((69.1 * (%f - lon))*(69.1 * (%f - lon)))*%f)  AS distance FROM RDAINFO ORDER BY distance LIMIT %d ;",lat,lat,lon,lon,cosLat,count);
        }
        else
        {
            // Without tdwrs, rows of type 1 are left out.
            query = String.format(Locale.US, "SELECT id,  ((69.1 * (lat - %f))*(69.1 * (lat - %f)) +  ((69.1 * (%f - lon))*(69.1 * (%f - lon)))*%f) AS distance FROM RDAINFO WHERE type <> 1  ORDER BY distance LIMIT %d;",lat,lat,lon,lon,cosLat,count);
        }

        Log.d(LOG_TAG, query);
        Cursor cursor = s.rawQuery(query);
        if (cursor != null)
        {
            int rec = 0;
            while (cursor.moveToNext())
            {
                locations[rec] = cursor.getString(cursor.getColumnIndex("id"));
                rec++;
            }
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            // A null cursor yields a one-element fallback array, not count entries.
            locations = new String[]{"KFWS"};
        }
        return locations;
    }

    // Same as getClosestXSites, but leaves out the given site
    public static String[] getClosestXSitesExclude(SqlManager s, int count, float lat, float lon, boolean tdwrs, String currentSite)
    {
        String[] locations = new String[count];
        String query;
        double cosLat = Math.pow(Math.cos(Math.toRadians(lat)), 2);
        if (tdwrs)
        {
            // The excluded id is uppercased and quote-escaped like the other lookups, so it is
            // compared against the stored uppercase ids.
            query = String.format(Locale.US, "SELECT id, ((69.1 * (lat - %f))*(69.1 * (lat - %f)) +  ((69.1 * (%f - lon))*(69.1 * (%f - lon)))*%f)  AS distance FROM RDAINFO where id != '%s' ORDER BY distance LIMIT %d ;",lat,lat,lon,lon,cosLat,currentSite.toUpperCase(Locale.US).replace("'", "''"),count);
        }
        else
        {
            query = String.format(Locale.US, "SELECT id,  ((69.1 * (lat - %f))*(69.1 * (lat - %f)) +  ((69.1 * (%f - lon))*(69.1 * (%f - lon)))*%f) AS distance FROM RDAINFO WHERE type <> 1 AND id != '%s' ORDER BY distance LIMIT %d;",lat,lat,lon,lon,cosLat,currentSite.toUpperCase(Locale.US).replace("'", "''"),count);
        }

        Cursor cursor = s.rawQuery(query);
        if (cursor != null)
        {
            int rec = 0;
            while (cursor.moveToNext())
            {
                locations[rec] = cursor.getString(cursor.getColumnIndex("id"));
                rec++;
            }
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            locations = new String[]{"KFWS"};
        }
        return locations;
    }

    /**
     * Holds one site with its distance, and sorting a list of them orders it by ascending distance
     * through compareTo. As an inner class it can only be created through a RadarSites instance.
     */
    public class SiteData implements Comparable<SiteData>
    {
        private int index;
        private String name;
        private String state;
        private String id;
        float distance;
        private String type;

        public SiteData(int i, String n, String s, String id, float d, String ty)
        {
            index = i;
            name = n;
            state = s;
            this.id = id;
            distance = d;
            this.type =ty;
        }

        @Override
        public int compareTo(SiteData arg0)
        {
            // Distances are compared exactly, so sites less than one unit apart still order correctly.
            return Float.compare(distance, arg0.distance);
        }
    }

    /**
     * True only when a row exists and its lastTimeStamp, compared in seconds, is no older than 25
     * minutes; e.g. at now = 10,000 s the cutoff is 8,500, so 8,500 counts as up and 8,499 as
     * down. The id is bound unchanged, so it must match the stored case exactly.
     */
    public static boolean isSiteUp(SqlManager sql, String id)
    {
        boolean success = false;
        String query = String.format(Locale.US, "SELECT lastTimeStamp from RDAINFO where id = ?");
        Cursor cursor = sql.db.rawQuery(query, new String[]{id});
        if (cursor.getCount() <= 0)
        {
            success = false;
        }
        else
        {
            while (cursor.moveToNext())
            {
                if (cursor.getLong(cursor.getColumnIndex("lastTimeStamp")) < (System.currentTimeMillis() / 1000) - (25 * 60))
                { // 25 minutes ago
                    success = false;
                }
                else
                {
                    success = true;
                }
            }
        }
        try
        {
            cursor.close();
        }
        catch(Exception ex)
        {
            new Logger(LOG_TAG).writeException(ex);
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Returns id, name, state, lat and lon as text, in that order. A null rda is replaced by
     * "kfws"; with no matching row every entry stays null, and only a null cursor fills the fixed
     * error values.
     */
    public static String[] getSiteParameters(SqlManager sql, String rda)
    {
        String[] ss = new String[5];
        Location loc = new Location("");
        if (rda == null) rda = "kfws";
        String query = String.format(Locale.US, "SELECT * FROM RDAINFO WHERE id = '%s' LIMIT 1", rda.toUpperCase(Locale.US).replace("'", "''"));
        Cursor cursor = sql.rawQuery(query);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                ss[0] = cursor.getString(cursor.getColumnIndex("id"));
                ss[1] = cursor.getString(cursor.getColumnIndex("name"));
                ss[2] = cursor.getString(cursor.getColumnIndex("state"));
                ss[3] = cursor.getString(cursor.getColumnIndex("lat"));
                ss[4] = cursor.getString(cursor.getColumnIndex("lon"));
            }
            try
            {
                cursor.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            ss[0] = "kfws";
            ss[1] = "Error retrieving name (" + rda+")";
            ss[2] = "contact support";
            ss[3] = "33.0";
            ss[4] = "-97.0";
        }
        return ss;
    }

    /**
     * Binds value trimmed and uppercased, so the query matches the stored uppercase id.
     * The loop then repeats the comparison trimmed and case-insensitively.
     */
    public static boolean validateRdaId(SqlManager sql, String value)
    {
        String query = String.format(Locale.US, "SELECT id from RDAINFO where id = ?");
        boolean success = false;
        // With no matching row the loop never runs and the result stays false.
        Cursor cursor = sql.db.rawQuery(query, new String[]{value.trim().toUpperCase(Locale.US)});
        while (cursor.moveToNext())
        {
            String valid = cursor.getString(cursor.getColumnIndex("id")).toUpperCase(Locale.US).trim();
            if (!valid.equals(value.trim().toUpperCase(Locale.US)))
            {
                success = false;
            }
            else
            {
                success = true;
            }
        }
        try
        {
            cursor.close();
        }
        catch(Exception ex)
        {
            new Logger(LOG_TAG).writeException(ex);
            ex.printStackTrace();
        }
        return success;
    }
}
