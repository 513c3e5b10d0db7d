/*
 * Fetches METAR observations near a location from a web service, keeps up to 50 of them in
 * parallel arrays, picks the one nearest the location and shows it decoded in an alert. getClosest
 * runs the whole chain on a worker thread. PullData downloads a CSV file to the work path, and
 * FillMetarArray parses it into the arrays and itemCount. findClosest then scans the arrays and
 * sets closestIndex, and DisplayMetarBox decodes that entry with MetarParser and formats the text.
 * The arrays, itemCount and closestIndex are shared between these steps, so the steps must run in
 * that order on the same instance.
 */
package com.BradaNex.Metar;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Looks up the closest METAR observation and displays it decoded
 *
 */


public class MetarHandler {
    private boolean mVerbose = false;
    private String LOG_TAG = MetarHandler.class.getSimpleName();

    // search range sent to the server
    private float RANGE = 1.0f;

    private String dummy = "NOT AVAILABLE";

    /**
     * Capacity of the three parallel arrays; FillMetarArray stops storing entries once this many
     * valid lines have been read.
     */
    private static int maxMETARS = 50;

    /**
     * Parallel arrays, valid from 0 to itemCount-1: raw METAR text, observation time in
     * milliseconds, and station position.
     */
    private String[] METARS = new String[maxMETARS];
    private long[] timestamp = new long[maxMETARS];
    private Location[] METARLOCATIONS = new Location[maxMETARS];

    private RadarMain rm;

    public boolean FEATURE_ENABLED;

    private final Context mContext;
    private String filename = "tmp/metarlookup.txt";
    private String WRKFILE;
    /**
     * Number of valid array entries, reset and refilled by each FillMetarArray call.
     */
    private int itemCount = 0;
    /**
     * Index of the nearest entry, written by findClosest and read by DisplayMetarBox to get that
     * entry's timestamp.
     */
    private int closestIndex = 0;


    public MetarHandler(Context ct, RadarMain r) {
        rm = r;
        mContext = ct;
        if (mVerbose) {
            Log.d(LOG_TAG, "Create MetarHandler");
        }
        // PullData downloads to this same Constants.appPath + filename path, so the download
        // target and the parse source are one file.
        WRKFILE = Constants.appPath + filename;

    }

    //MAIN ENTRY METHOD FOR SEARCH
    public void getClosest(final ExternalFileManager fm, final Location loc) {
        // A null location is only logged; no thread starts and nothing is shown.
        if (loc == null) {
            Log.e(LOG_TAG, "Unable to query Observation.  Null location passed");
        } else {
            Log.i(LOG_TAG, "Pull closest METAR to " + loc.getLatitude() + " " + loc.getLongitude());
            // Network and file work runs off the calling thread, on a thread named with the
            // coordinates.
            new Thread("Get Closest Metar " + loc.getLatitude() + "/" + loc.getLongitude()) {
                @Override
                public void run() {
                    // Locking on the class object serialises lookups from every MetarHandler
                    // instance, since they all write and read the same work file.
                    synchronized (MetarHandler.class) {
                    // PullData returns true on failure, so this branch is the error path.
                    if (PullData(fm, loc)) {
                        Log.e(LOG_TAG, "Error pulling METAR data");
                    } else {
                        FillMetarArray(); // available in MetArray
                        String metar = findClosest(loc);
                        // findClosest returns null when no entries were parsed, and in that case
                        // no box is shown.
                        if (metar != null) {
                            DisplayMetarBox(metar ,  closestIndex);
                        }
                    }
                    }
                }
            }.start();
        }
    }
    /**
     * Decodes one METAR and hands the station name and a multi-line text to rm.sendAlertBox, on
     * the worker thread started by getClosest. Missing numeric fields keep their 9999 placeholder,
     * which selects a shorter format with N/A in their place.
     */
    private void DisplayMetarBox(String metar, int index) {
        MetarParser m = new MetarParser();

        LinkedHashMap lmp;
        lmp = m.DecodeMetar(metar);
        String direction = null;

        float t = 9999;// 9999 marks a missing value
        float td = 9999;
        // Speed and gust default to 0, so a missing gust selects the non-gust wind format.
        float ws = 0;
        float wg = 0;
        float press = 9999;
        String mslp = "";
        String wind = null;
        String pw = "";
        String oldinfo = "";

        TimeZone gmt_tz  = TimeZone.getTimeZone("UTC");
        Date system_date = Calendar.getInstance(gmt_tz).getTime();
        // Observations more than 5,000,000 ms (about 83 minutes) from the current time, in either
        // direction, are marked as not current.
        if (Math.abs(System.currentTimeMillis()-timestamp[index])> 5000000){
            oldinfo = "\n(NOT A CURRENT OBSERVATION)\n";
        }

        // Formats the stored millisecond timestamp in the device's default time zone as month
        // abbreviation, day, 12-hour time, AM/PM and zone.
        Format formatter = new SimpleDateFormat("MMM-dd hh:mm a z", Locale.US);
        String s = formatter.format(timestamp[index]);
        SimpleDateFormat hrLong = new SimpleDateFormat("hh:mm a z", Locale.US);

        //Parse to extract fields from METAR record
        String title = String.format(Locale.getDefault(),"%s", lmp.get("Station"));
        if (lmp.get("Temperature") != null) {
            t = Float.parseFloat(lmp.get("Temperature").toString().trim());
        }

        if (lmp.get("DewPoint") != null) {
            td = Float.parseFloat(lmp.get("DewPoint").toString().trim());
        }
        if (lmp.get("Wind_Speed_KT") != null) {
            ws = Float.parseFloat(lmp.get("Wind_Speed_KT").toString().trim());
        }

        if (lmp.get("Wind_Gust_KT") != null) {
            wg = Float.parseFloat(lmp.get("Wind_Gust_KT").toString().trim());
        }


        if (lmp.get("Inches_Altimeter") != null) {
            press = Float.parseFloat(lmp.get("Inches_Altimeter").toString().trim());
        }
        if (lmp.get("Sea_Level_Pressure") != null) {
            // The sea-level pressure line carries its own newline, so it disappears entirely when
            // the field is absent.
            mslp = String.format("MSLP:  %.1f mB\n", Float.parseFloat(lmp.get("Sea_Level_Pressure").toString().trim()));
        }

        if (lmp.get("Weather") != null) {

            // pw keeps the "Pres Wx:" prefix, and pwBuilder below scans this whole string for
            // weather codes.
            pw = String.format(Locale.getDefault(),"Pres Wx:  %s\n",lmp.get("Weather").toString().trim());
        }

        // The hPa altimeter is used only when no inch reading was parsed.
        if (press == 9999 && lmp.get("HectoPasc_Altimeter") != null) {
            press = Float.parseFloat(lmp.get("HectoPasc_Altimeter").toString().trim());
        }
        String pressureString;
        // Values under 35 are read as inches of mercury and also converted at 33.8639 hPa per
        // inHg, so 29.92 gives 1013.2 hPa. Values above 35 and below 2000 are read as hPa.
        // Anything else, including the 9999 placeholder, prints N/A.
        if (press < 35) {
            pressureString = String.format(Locale.getDefault(),"Pres: %.2f inHg (%.1f) hPa",press,press * 33.8639f);
        } else if (press > 35 && press < 2000) {
            pressureString = String.format(Locale.getDefault(),"QNH: %.1f hPa",press);
        } else {
            pressureString = String.format(Locale.getDefault(),"Pres: N/A");
        }
        // Only the decoded wording goes into the output text; the pw string itself is not printed.
        String decodedPw = pwBuilder(pw);

        // The variable flag sets "Variable", but a Wind_Direction entry checked below overrides
        // it.
        if (lmp.get("Variable_Wind_direction") != null) {
            String value = lmp.get("Variable_Wind_direction").toString();
            if (value.contains("1")) {
                direction = "Variable";
            }
        }
        if (lmp.get("Wind_Direction") != null) {
            direction = degToDir(lmp.get("Wind_Direction").toString());
        }
        if (direction != null) {
            // With a gust the line shows knots only, as in "SW @ 15 GUSTS TO 25 KT". Otherwise it
            // adds conversions: 10 KT gives 12 mph, 19 km/h and 5.1 m/s.
            if (wg > 0) {
                wind = String.format(Locale.getDefault(),"%s @ %.0f GUSTS TO %.0f KT", direction, ws, wg);
            } else {
                wind = String.format("%s @ %.0f KT (%.0fmph; %.0fkmh; %.1fmps)", direction, ws, ws * 1.15077, ws * 1.852, ws * .5144);
            }
        }

        // With no direction there is no wind line, even if a speed was parsed.
        if (wind == null)
            wind = "N/A";

        String decodedmetar = String.format("As of: %s%s\nTemp:  %.0fF  (%.0fC)\nDewpt: %.0fF  (%.0fC)\nWind:  %s\n%s\n%s%s\n%s", s, oldinfo, cToF(t), t, cToF(td), td, wind,  pressureString, mslp, decodedPw, metar);
        // Later checks overwrite earlier text, so a missing temperature takes precedence over a
        // missing dew point and both show N/A.
        if (td == 9999) {
            decodedmetar = String.format("As of: %s%s\nTemp:  %.0fF  (%.0fC)\nDewpt: N/A\nWind:  %s\n%s\n%s%s\n%s", s, oldinfo, cToF(t), t, wind,  pressureString, mslp, decodedPw, metar);
        }
        if (t == 9999) {

            decodedmetar = String.format("As of: %s%s\nTemp:  N/A  \nDewpt: N/A\nWind:  %s\n%s\n%s%s\n%s", s, oldinfo, wind, pressureString, mslp, decodedPw, metar);
        }
        rm.sendAlertBox(title, decodedmetar);
    }

    /**
     * Maps degrees to one of 16 compass points using 22.5-degree sectors centred on each point;
     * for example, 200 falls in 191.25 to 213.75 and gives SSW. Values below 0 or above 360 return
     * null. Non-numeric text other than VRB throws NumberFormatException.
     */
    private String degToDir(String d) {
        String direction = null;
        if (d.equals("VRB")) {
            direction = "Variable";
        } else {
            float dir = Float.parseFloat(d.trim());
            if (dir >= 0 && dir < 11.25) {
                direction = "N";
            } else if (dir >= 11.25 && dir < 33.75) {
                direction = "NNE";
            } else if (dir >= 33.75 && dir < 56.25) {
                direction = "NE";
            } else if (dir >= 56.25 && dir < 78.75) {
                direction = "ENE";
            } else if (dir >= 78.75 && dir < 101.25) {
                direction = "E";
            } else if (dir >= 101.25 && dir < 123.75) {
                direction = "ESE";
            } else if (dir >= 123.75 && dir < 146.25) {
                direction = "SE";
            } else if (dir >= 146.25 && dir < 168.75) {
                direction = "SSE";
            } else if (dir >= 168.75 && dir < 191.25) {
                direction = "S";
            } else if (dir >= 191.25 && dir < 213.75) {
                direction = "SSW";
            } else if (dir >= 213.75 && dir < 236.25) {
                direction = "SW";
            } else if (dir >= 236.25 && dir < 258.75) {
                direction = "WSW";
            } else if (dir >= 258.75 && dir < 281.25) {
                direction = "W";
            } else if (dir >= 281.25 && dir < 303.75) {
                direction = "WNW";
            } else if (dir >= 303.75 && dir < 326.25) {
                direction = "NW";
            } else if (dir >= 326.25 && dir < 348.75) {
                direction = "NNW";
            } else if (dir >= 348.75 && dir <= 360) {
                direction = "N";
            }
        }
        return direction;
    }

    /**
     * Celsius to Fahrenheit, so 20 C gives 68 F; the 9999 placeholder also passes through, but
     * those cases print with the N/A formats instead.
     */
    private float cToF(float c) {
        return (float) (c*1.8+32);
    }

    /**
     * Linear scan over the first itemCount entries using Location.distanceTo in metres; strict
     * less-than keeps the earliest entry on ties. A station 9,999,999 m or more away is never
     * chosen, and an empty list returns null with closestIndex unchanged.
     */
    private String findClosest(Location loc) {
        double closestDistance = 9999999;
        String closestObservation = null;
        for (int i = 0; i < itemCount ; i++){
            double d = loc.distanceTo(METARLOCATIONS[i]);
            if (d < closestDistance){
                closestDistance = d;
                closestObservation = METARS[i];
                closestIndex = i;
            }
        }
        if (mVerbose) {
            Log.d(LOG_TAG, "Closest METAR " + closestObservation);
        }
        return closestObservation;
    }

    /**
     * Appends an English word for each weather code found anywhere in the text, in this fixed
     * order rather than the order in the METAR, so "-SHRA" gives "Light Showers Rain ". Matching
     * is by substring; null input gives an empty string.
     */
    private String pwBuilder(String pw) {
        String r = "";
        if (pw == null) {
            r = "";
        }else {
            if (pw.contains("-")){
                r +="Light ";
            }
            if (pw.contains("+")){
                r +="Heavy ";
            }
            if (pw.contains("VC")){
                r +="Vicinity ";
            }
            if (pw.contains("PR")){
                r +="Partial ";
            }
            if (pw.contains("MI")){
                r +="Shallow ";
            }
            if (pw.contains("BC")){
                r +="Patchy ";
            }
            if (pw.contains("DR")){
                r +="Drifting ";
            }
            if (pw.contains("BL")){
                r +="Blowing ";
            }
            if (pw.contains("SH")){
                r +="Showers ";
            }
            if (pw.contains("TS")){
                r +="Thunderstorm ";
            }
            if (pw.contains("FZ")){
                r +="Freezing ";
            }
            if (pw.contains("DZ")){
                r +="Drizzle ";
            }
            if (pw.contains("RA")){
                r +="Rain ";
            }
            if (pw.contains("SN")){
                r +="Snow ";
            }
            if (pw.contains("SG")){
                r +="Snow Grains ";
            }
            if (pw.contains("IC")){
                r +="Ice Crystals ";
            }
            if (pw.contains("PL")){
                r +="Ice Pellets ";
            }
            if (pw.contains("GR")){
                r +="Graupel ";
            }
            if (pw.contains("GS")){
                r +="Small Hail ";
            }
            if (pw.contains("UP")){
                r +="Unknown Precipitation ";
            }
            if (pw.contains("BR")){
                r +="Mist ";
            }
            if (pw.contains("FG")){
                r +="Fog ";
            }
            if (pw.contains("FU")){
                r +="Smoke ";
            }
            if (pw.contains("VA")){
                r +="Volcanic Ash ";
            }
            if (pw.contains("DU")){
                r +="Dust ";
            }
            if (pw.contains("SA")){
                r +="Sand ";
            }
            if (pw.contains("HZ")){
                r +="Haze ";
            }
            if (pw.contains("PY")){
                r +="Spray ";
            }
            if (pw.contains("PO")){
                r +="Sand Whirls ";
            }
            if (pw.contains("SQ")){
                r +="Squalls ";
            }
            if (pw.contains("FC")){
                r +="Funnel Cloud ";
            }
            if (pw.contains("SS")){
                r +="Sandstorm ";
            }
            if (pw.contains("DS")){
                r +="Duststorm ";
            }
        }
        return r;
    }
    /**
     * Reads the work file line by line, splitting each line with Tools.BreakPacket on commas into
     * latitude, longitude, epoch seconds and METAR text. A line that fails to parse is logged and
     * skipped without advancing itemCount. Reading stops once maxMETARS entries are stored.
     */
    private void FillMetarArray() {

        Tools t = new Tools(LOG_TAG);
        // Resetting first means any entries left beyond the new count from an earlier lookup are
        // ignored.
        itemCount = 0;
        FileInputStream fstream;
        DataInputStream in;
        BufferedReader br;
        try {
            fstream = new FileInputStream(WRKFILE);
            // Convert our input stream to a BufferedReader
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // Checked before parsing, so lines after the fiftieth stored entry are never
                // parsed into the arrays.
                if (itemCount >= maxMETARS) break; //Cut off more than N
                try {
                    //parse csv line into string array
                    String[] items = Tools.BreakPacket(strLine, ",");
                    METARLOCATIONS[itemCount] = new Location("");
                    METARLOCATIONS[itemCount].setLatitude(Double.parseDouble(items[0].trim()));
                    METARLOCATIONS[itemCount].setLongitude(Double.parseDouble(items[1].trim()));
                    timestamp[itemCount] = Long.parseLong(items[2].trim()) * 1000; //value is seconds in cache file, java wants ms
                    METARS[itemCount] = items[3];
                    itemCount++;
                } catch (Exception e) {//catch exception
                    // Log and report
                    Logger log = new Logger(LOG_TAG);
                    log.writeException(e);
                    Log.e(LOG_TAG, "Error Decoding " + strLine);
                    e.printStackTrace();
                }
            }
            in.close();//Close the input stream
        }catch (Exception e) {
            // Reached when the file cannot be opened or read; itemCount keeps whatever was counted
            // so far, which is 0 if the file could not be opened.
            Logger log = new Logger(LOG_TAG);
            log.writeException(e);
            Log.e(LOG_TAG, "Exception Reading METAR FILE " + e.toString());
        }
    }

    /**
     * Downloads the lookup results for the location and RANGE into the work file and returns true
     * on failure. Coordinates are rounded to two decimals and the range to a whole number, so
     * 40.7128, -74.006 with range 1.0 gives "?lat=40.71&lon=-74.01&range=1".
     */
    private boolean PullData(ExternalFileManager fm, Location loc) {
        boolean failed = true;
        String url = "http://data.metar-lookup.example/metar_lookup.php";
        // Locale.US keeps a dot as the decimal separator in the query, whatever the device locale.
        String get = String.format(Locale.US, "?lat=%.2f&lon=%.2f&range=%.0f", loc.getLatitude(), loc.getLongitude(), RANGE);
        if (mVerbose) {
            Log.d(LOG_TAG, "Pulling> " + url + get);
        }
        PYKFile downloader = new PYKFile();
        short result = downloader.getFile(mContext, url + get, Constants.appPath + filename);
        // getFile returns 0 on success, so a result of zero or below clears the failure.
        if (result <= 0) {
            failed = false;
        }
        return failed;
    }

    /**
     * No-op implementation of the dialog callback.
     */
    private class MetarBoxListener implements MetarDisplayBox.MetarBoxListener {
        @Override
        public void ready(String message) {

        }
    }
}
