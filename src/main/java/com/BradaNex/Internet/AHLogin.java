/*
 * Logs in to a radar data provider's remote service on a background thread and stores the returned
 * access key on the shared RadarMain instance. ObtainAHKey starts an AsyncTask whose background
 * step checks the credentials, posts them through HttpPost.tryLogin and sorts the reply into one
 * of four outcomes. Those outcomes are no reply, a rejection, a usable key or an unexpected
 * answer, and each sets the enabled flags and data provider. Once the background step finishes,
 * the task saves preferences on the UI thread.
 */
package com.BradaNex.Internet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;

public class AHLogin {

    private static final String mLogTag = AHLogin.class.getSimpleName();
    private static final boolean mVerbose = false;

    private static final String url = "http://pykl3.allisonhouse.com/login.php";
    /**
     * Shared with the background task, which reads the credentials from it and writes its enabled
     * flags and key field directly.
     */
    private RadarMain rm = null;


    public AHLogin(RadarMain rmm){
        rm = rmm;
    }

    public void ObtainAHKey() {
        // The thread pool executor lets this login run alongside other AsyncTasks instead of
        // queuing behind them; no arguments are passed and doInBackground never reads them.
        new ahRetrieval().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private class ahRetrieval extends AsyncTask<Bundle, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Bundle... arg0) {

            // Returned as a fresh Bundle on the offline, disabled, bad-credential, no-reply and
            // rejected paths, and as null after success or an unexpected reply; onPostExecute only
            // hands it to super.
            Bundle b = new Bundle();

            // The null checks come before the length checks, so length() is never called on a null
            // credential.
            if (Tools.isOnline(rm) && rm.allisonhouse_enabled) {
                // Check that the login information has been defined. Do not try to run if not
                if (rm.AllisonHouseUserName == null) {
                	rm.allisonhouse_enabled = false;
                	rm.sendAlertBox("Error", "AllisonHouse Username not defined");
                }
                else if (rm.AllisonHousePassword == null) {
                	rm.allisonhouse_enabled = false;
                	rm.sendAlertBox("Error", "AllisonHouse Password not defined");
                }
                else if (rm.AllisonHouseUserName.length() < 1) {
                	rm.allisonhouse_enabled = false;
                	rm.sendAlertBox("Error", "AllisonHouse Username too short");                	
                }
                else if (rm.AllisonHousePassword.length() < 1) {
                	rm.allisonhouse_enabled = false;
                	rm.sendAlertBox("Error", "AllisonHouse Password too short");
                }
                else {
                	
                	final HttpPost htp = new HttpPost();
                	// The previous key is kept both to restore it when the server gives no reply
                	// and to tell whether a successful login changed it.
                	String oldkey = rm.key_allisonhouse;
                	rm.key_allisonhouse = htp.tryLogin(url, rm.AllisonHouseUserName, rm.AllisonHousePassword);
                	
                    if(rm.key_allisonhouse == null){
                    	Log.i(mLogTag, "AH KEY RETURNED WAS NULL!");
                		rm.sendShortToast("Unable to validate AllisonHouse login");
                		if (oldkey != null) rm.key_allisonhouse = oldkey;
                		else rm.key_allisonhouse = "";
            			// With no reply, a restored key is kept only if radar use is on and the
            			// key is longer than 10 characters. For example, a null old key becomes ""
            			// (length 0), so the provider is disabled and the app falls back to the
            			// NWS source.
            			if (!rm.allisonhouse_radar_enabled || rm.key_allisonhouse.length() <= 10) {
            				rm.allisonhouse_enabled = false;
                    		rm.allisonhouse_radar_enabled = false;
                    		rm.key_allisonhouse = "";
                    		rm.sendDataProviderNWS();					
                			rm.sendAlertBox("Error", "Unable to contact the AllisonHouse server and no login key is available.\n Please try your login again");
            			}
            			else rm.sendDataProviderAH();
                    	
            		}
                    else if(rm.key_allisonhouse.equals("NO") || rm.key_allisonhouse.equals("0")){
                    	// The reply "NO" or "0" counts as rejected credentials, so the key is
                    	// wiped and both flags are turned off.
                    	Log.i(mLogTag, "AH KEY RETURNED WAS NOT VALID!");
                		rm.sendAlertBox("Login error", "Your AllisonHouse login credentials were rejected. \nPlease verify your login information.");
                		rm.allisonhouse_enabled = false;
                		rm.allisonhouse_radar_enabled = false;
                		rm.key_allisonhouse = "";
                		rm.sendDataProviderNWS();
                	}
                	else if(rm.key_allisonhouse.length() > 10){
                		// Keep only the first line of the returned key
                		for(int ijk = 0; ijk < rm.key_allisonhouse.length(); ijk++) {
                    		if(rm.key_allisonhouse.charAt(ijk) == '\n'){
                    			// For example, "k1234567890\nOK" becomes "k1234567890"; a reply
                    			// with no newline is kept whole.
                    			rm.key_allisonhouse = rm.key_allisonhouse.substring(0, ijk);
                    			// After the cut the string is ijk characters long, so setting ijk
                    			// to 9999 ends the loop at the first newline.
                    			ijk = 9999;
                    		}
                    	}               	
                    	rm.sendSuperShortToast("AllisonHouse login successful");
                    	// Settings are reapplied only when the key differs from before, including
                    	// a first login where the old key was null.
                    	if (!rm.key_allisonhouse.equals(oldkey)) rm.sendApplySettings();
                    	if (rm.allisonhouse_radar_enabled) rm.sendDataProviderAH();
                    	b = null;
                	}
                	else{
                		// This reaches replies that are non-null, not "NO" or "0", and at most 10
                		// characters long, such as a short error word.
                		rm.sendToast("Received unexpected response from AllisonHouse. Login failed "+rm.key_allisonhouse);
                		Logger myl = new Logger(mLogTag);
                		myl.writeLog("Received unexpected response from AllisonHouse. Login failed "+rm.key_allisonhouse);
                		rm.sendDataProviderNWS();
                		b = null;
                	}
            	}
            }
            return b;

        }

        @Override
        protected void onPostExecute(Bundle result) {
        	// Runs on the UI thread after every path, including offline or disabled, and saves
        	// whatever flags and key the background step left.
        	rm.SavePreferences();
            super.onPostExecute(result);
        }

    }

}
