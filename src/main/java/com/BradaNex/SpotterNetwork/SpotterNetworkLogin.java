/*
 * Authenticates a username and password with SpotterNetwork on a background AsyncTask. The outcome
 * goes either to the hosting RadarMain or to a caller-supplied listener. DoSnLogin clears the
 * listener, so RadarMain.setSNKey gets the returned id and report flag on success, or "0" and
 * false otherwise. DoSnLoginWithReply stores a listener instead; RadarMain is not told, and the
 * listener receives the success flag and id. The task also fills the public id, marker, CanReport
 * and success fields and posts error toasts to the UI thread. So the context must be an Activity,
 * and a RadarMain whenever no listener is set.
 */
package com.BradaNex.SpotterNetwork;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;

import org.json.JSONException;
import org.json.JSONObject;

//SN Authentication
public class SpotterNetworkLogin {
    private Context mContext;
    private static String mLogTag = SpotterNetworkLogin.class.getSimpleName();
    /**
     * Set by each login call. When the background task finishes, null selects the RadarMain path
     * and non-null the listener path.
     */
    private SNListener mListener;
    public String id;
    public String marker;
    public boolean CanReport;
    public boolean success;

    public SpotterNetworkLogin(Context rm)
    {
        mContext=rm;
    }

    // Standard initialization. Sets the key and can report flag.
    public void DoSnLogin(String username, String password) {
        mListener = null;
        // An empty username or password starts no request, so neither setSNKey nor the listener is
        // ever called.
        if (username.length() > 0 && password.length() > 0) {
            // Attempt to authorize the username and password with SN.
            String[] params = {username, password};
            new SnLogin().execute(params);
        }
    }

    // Used to obtain the SN login info. Returns a bool and a string through the listener.
    public void DoSnLoginWithReply(String username, String password, SNListener listen) {
        mListener = listen;
        if (username.length() > 0 && password.length() > 0) {
            // Attempt to authorize the username and password with SN.
            String[] params = {username, password};
            new SnLogin().execute(params);
        }
    }

    private class SnLogin extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(mLogTag, "Attempting to authorize SpotterNetwork");
        }

        @Override
        protected Void doInBackground(final String... params) {
            // Reset first, so a null response, or a parse failure before the flag is read, reports
            // false.
            success = false;
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();
            String url = "https://www.spotternetwork.org/login";
            JSONObject object = new JSONObject();
            try {
                object.put("username", params[0]);
                object.put("password", params[1]);
            } catch (JSONException e) {
                Logger log = new Logger(mLogTag);
                log.writeException(e);
            }
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url,object,"POST");
            if (jsonStr != null) {
                try {
                    JSONObject c = new JSONObject(jsonStr);
                    success=c.getBoolean("success");
                    if (success) {
                        // We were successful. Store the ID.
                        id=c.getString("id");
                        marker=c.getString("marker");
                        CanReport = c.getBoolean("CanReport");
                        // The key reaches RadarMain, and success is logged, only when a non-empty
                        // id came back. With an empty id, neither happens.
                        if (id!=null && id.length()>0) {
                            if (mListener==null) {
                                ((RadarMain)mContext).setSNKey(id,CanReport);
                            }
                            Logger log = new Logger(mLogTag);
                            log.writeLog("SpotterNetwork authentication SUCCESS");
                            }
                    }
                    if (!success){
                        if (mListener==null) {
                            ((RadarMain) mContext).setSNKey("0", false);
                        }
                        Logger log = new Logger(mLogTag);
                        log.writeLog("SpotterNetwork authentication FAILED");
                        // A missing "errors" entry throws here and is handled by the JSON catch
                        // below.
                        final String error =c.getString("errors");
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext.getApplicationContext(), "SpotterNetwork error: "+error,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (mListener!=null) {
                        // Called on the background thread, not the UI thread, with the current
                        // success flag and id.
                        mListener.result(success,id);
                    }
                } catch (final JSONException e) {
                    Log.e(mLogTag, "SpotterNetwork Json parsing error: " + e.getMessage());
                    Logger log = new Logger(mLogTag);
                    log.writeLog("SpotterNetwork authentication JSON ERROR");
                    if (mListener==null) {
                        ((RadarMain) mContext).setSNKey("0", false);
                    }
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext.getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    if (mListener!=null) {
                        mListener.result(success,id);
                    }
                }

            } else {
                if (mListener==null) {
                    ((RadarMain) mContext).setSNKey("0", false);
                }
                Logger log = new Logger(mLogTag);
                log.writeLog("SpotterNetwork authentication NULL response from SN");
                // The rejection toast appears only on the RadarMain path; a listener gets just the
                // false result.
                if (mListener==null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext.getApplicationContext(), "Your SpotterNetwork credentials were rejected.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (mListener!=null) {
                    mListener.result(success,id);
                }
            }
            return null;
        }
    }
    public interface SNListener {
        void result(boolean result, String id);
    }
}
