/*
 * Downloads current SpotterNetwork spotter positions in a background AsyncTask and stores each one
 * as a row of the SN2 table. It then tells the map renderer to redraw the spotter layer. The
 * constructor stores the key in a static field, and GetPositions starts the task with the given
 * SqlManager, whose database receives the rows. Missing fields get defaults so every row has the
 * same columns, and a failure on one position does not stop the others. A static helper reads one
 * marker's row back into a Bundle for display.
 */
package com.BradaNex.SpotterNetwork;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Sql.SqlManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotterNetworkPositions {
    private Context mRm;
    /**
     * Static, so every request sends the key from the most recently constructed instance.
     */
    private static String mKey;
    private static String mLogTag = SpotterNetworkPositions.class.getSimpleName();
    public String id;
    public String marker;
    public boolean CanReport;
    public boolean success;

    public SpotterNetworkPositions(Context rm, String key) {
        mRm = rm;
        mKey = key;
    }

    public void GetPositions(SqlManager sql,String key) {
        // With a null SqlManager, no task starts, so neither the table nor the map layer is
        // touched.
        if (sql != null) {
            // Attempt to get the positions from SN
            SqlManager[] s = {sql};
            new GetSnPositions().execute(s);
        }
    }

    /**
     * Runs the download and database writes off the UI thread. The SqlManager arrives as the
     * single task parameter, and its db field is the database written to.
     */
    private class GetSnPositions extends AsyncTask<SqlManager, String, Void> {
        private boolean mVerbose = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(mLogTag, "Attempting to obtain SpotterNetwork position data");
        }

        @Override
        protected Void doInBackground(SqlManager... params) {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();
            String url = "https://www.spotternetwork.org/positions";
            JSONObject object = new JSONObject();
            try {
                // The stored key is the only field of the request body.
                object.put("id", mKey);
            } catch (JSONException e) {
                Logger log = new Logger(mLogTag);
                log.writeException(e);
            }
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url, object, "POST");
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // A response that is not an object, or has no "positions" array, throws here.
                    // The outer catch then resets RadarMain's key to "0" with reporting disabled.
                    JSONArray positions = jsonObj.getJSONArray("positions");
                    // Entries are written in array order, so when two entries collide on the
                    // table's unique columns, the later one is what remains.
                    for (int i = 0; i < positions.length(); i++) {
                        JSONObject pos = positions.getJSONObject(i);
                        // Per-entry try: a missing "lat", "lon" or "unix", or a value of the wrong
                        // type, skips only this position.
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("lat", pos.getDouble("lat"));
                            cv.put("lon", pos.getDouble("lon"));
                            // isNull is true both when the key is absent and when it holds JSON
                            // null. Each such field gets a default of 0 or an empty string so the
                            // row is complete.
                            if (!pos.isNull("elev")) {
                                cv.put("elev", pos.getInt("elev"));
                            } else {
                                cv.put("elev", 0);
                            }
                            if (!pos.isNull("dir")) {
                                cv.put("dir", Integer.valueOf(pos.getInt("dir")));
                            } else {
                                cv.put("dir", 0);
                            }
                            if (!pos.isNull("gps")) {
                                cv.put("gps", Integer.valueOf(pos.getInt("gps")));
                            } else {
                                cv.put("gps", 0);
                            }
                            if (!pos.isNull("callsign")) {
                                cv.put("callsign", pos.getString("callsign"));
                            } else {
                                cv.put("callsign", 0);
                            }
                            if (!pos.isNull("email")) {
                                cv.put("email", pos.getString("email"));
                            } else {
                                cv.put("email", "");
                            }
                            if (!pos.isNull("phone")) {
                                cv.put("phone", pos.getString("phone"));
                            } else {
                                cv.put("phone", "");
                            }
                            if (!pos.isNull("ham")) {
                                cv.put("ham", pos.getString("ham"));
                            } else {
                                cv.put("ham", "");
                            }
                            if (!pos.isNull("ham_show")) {
                                cv.put("ham_show", pos.getString("ham_show"));
                            } else {
                                cv.put("ham_show", 0);
                            }
                            if (!pos.isNull("freq")) {
                                cv.put("freq", pos.getString("freq"));
                            } else {
                                cv.put("freq", "");
                            }
                            if (!pos.isNull("note")) {
                                cv.put("note", pos.getString("note"));
                            } else {
                                cv.put("note", "");
                            }
                            if (!pos.isNull("im")) {
                                cv.put("im", pos.getString("im"));
                            } else {
                                cv.put("im", "");
                            }
                            if (!pos.isNull("twitter")) {
                                cv.put("twitter", pos.getString("twitter"));
                            } else {
                                cv.put("twitter", "");
                            }
                            if (!pos.isNull("web")) {
                                cv.put("web", pos.getString("web"));
                            } else {
                                cv.put("web", "");
                            }
                            // No null check here, so a position without "unix" throws and is
                            // skipped by the catch below.
                            cv.put("epochtime", pos.getLong("unix"));
                            if (!pos.isNull("first")) {
                                cv.put("first", pos.getString("first"));
                            } else {
                                cv.put("first", "");
                            }
                            if (!pos.isNull("last")) {
                                cv.put("last", pos.getString("last"));
                            } else {
                                cv.put("last", "");
                            }
                            // marker is the value getSpotterNetworkInfo later matches against its
                            // markerid argument; a missing marker is stored as 0.
                            if (!pos.isNull("marker")) {
                                cv.put("marker", pos.getInt("marker"));
                            } else {
                                cv.put("marker", 0);
                            }
                            // SQLite REPLACE: a row that conflicts with an existing one on a
                            // unique constraint replaces it rather than failing. A return of -1
                            // signals that the write failed.
                            long retcode = params[0].db.replace("SN2", null, cv);
                            if (retcode == -1) {
                                Log.e(mLogTag, "Error inserting Entry!!! " + pos.getDouble("lat") + " " + pos.getDouble("lon"));
                            } else {
                                if (mVerbose) {
                                    Log.i(mLogTag, "Inserted entry into SN2 " + pos.getDouble("lat") + " " + pos.getDouble("lon") + "  Name: " + pos.getString("first") + " " + pos.getString("last") + " epoch " + pos.getLong("unix"));
                                }
                            }
                            cv.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(mLogTag, "Error " + e.toString());
                        }
                    }
                } catch (JSONException e) {
                    Log.e(mLogTag, "SpotterNetwork Positions Json parsing error: " + e.getMessage());
                    Logger log = new Logger(mLogTag);
                    log.writeLog("SpotterNetwork Positions JSON ERROR");
                    ((RadarMain)mRm).setSNKey("0", false);
                }
            } else {
                // A null response is only logged; unlike a parse error, the key on RadarMain is
                // kept.
                Logger log = new Logger(mLogTag);
                log.writeLog("SpotterNetwork POSITIONS NULL response from SN");
            }
            // Update map.
            RadarMain rm = ((RadarMain)mRm);
            rm.radarRenderer.mLayerInvalidate.invalidateSN(true);
            return null;
        }
    }

    /**
     * Looks up the SN2 rows whose marker equals markerid. If the query throws, an empty Bundle is
     * returned. If no rows match, the Bundle holds only "Type" = "-9999"; otherwise it holds
     * contact fields and no "Type". With two matching rows, every key is written twice, and the
     * second row's values are what remain.
     */
    public static Bundle getSpotterNetworkInfo(SqlManager sql, int markerid) {
        Bundle info = new Bundle();
        Cursor cur = null;
        try {
            cur = sql.rawQuery("SELECT * from SN2 where marker =" + markerid + ";");
        } catch (Exception e) {
            Logger log = new Logger(mLogTag);
            log.writeException(e);
            Log.e(mLogTag, "Exception in Query " + e.toString());
            e.printStackTrace();
            try {
                cur.close();
            } catch (Exception ex) {
                Logger log2 = new Logger(mLogTag);
                log2.writeException(ex);
                ex.printStackTrace();
            }
            return info;
        }
        if (cur.getCount() == 0) {
            info.putString("Type", "-9999");
            try {
                cur.close();
            } catch (Exception ex) {
                Logger log = new Logger(mLogTag);
                log.writeException(ex);
                ex.printStackTrace();
            }
        } else {
            // A column error on one row is logged and the loop moves on, keeping the keys already
            // written.
            while (cur.moveToNext()) {
                try {
                    info.putInt("MarkerNumber", cur.getInt(cur.getColumnIndex("marker")));
                    info.putString("FirstName", cur.getString(cur.getColumnIndex("first")));
                    info.putString("LastName", cur.getString(cur.getColumnIndex("last")));
                    info.putString("Phone", cur.getString(cur.getColumnIndex("phone")));
                    info.putString("Email", cur.getString(cur.getColumnIndex("email")));
                    info.putString("Frequency", cur.getString(cur.getColumnIndex("freq")));
                    info.putString("Im", cur.getString(cur.getColumnIndex("im")));
                    info.putString("Twitter", cur.getString(cur.getColumnIndex("twitter")));
                    info.putString("Note", cur.getString(cur.getColumnIndex("note")));
                } catch (Exception e) {
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    e.printStackTrace();
                }
            }
            try {
                cur.close();
            } catch (Exception ex) {
                Logger log = new Logger(mLogTag);
                log.writeException(ex);
                ex.printStackTrace();
            }
        }
        return info;
    }

}
