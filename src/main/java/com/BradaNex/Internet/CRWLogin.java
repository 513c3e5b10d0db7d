/*
 * Obtains a login key for a second radar data provider, using the same flow as the first.
 * ObtainCRWKey launches an AsyncTask that validates the stored credentials, sends them through
 * HttpPost.tryLogin and classifies the server's answer. Depending on that answer, the task keeps,
 * restores or clears the key on the shared RadarMain. It also enables or disables the provider and
 * switches the data source. The UI-thread completion step then persists those preferences.
 */
package com.BradaNex.Internet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;

public class CRWLogin {

    private static final String mLogTag = CRWLogin.class.getSimpleName();
    private static final boolean mVerbose = false;

    private static final String url = "http://data.caprockweather.com/login.php";
    /**
     * The background task reads the username and password from this shared activity object and
     * updates its caprockweather flags and key in place.
     */
    private RadarMain rm = null;


    public CRWLogin(RadarMain rmm){
        rm = rmm;
    }

    public void ObtainCRWKey() {
        // Runs on the shared thread pool rather than the default serial executor; doInBackground
        // ignores the empty argument list.
        new crwRetrieval().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class crwRetrieval extends AsyncTask<Bundle, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Bundle... arg0) {

            // The task's result is not used beyond super; it remains a new Bundle unless the
            // success or unexpected-reply branch sets it to null.
            Bundle b = new Bundle();

            // Nothing happens when offline or already disabled. An empty or missing username or
            // password disables the provider and shows an alert, with null tested first to avoid
            // calling length() on null.
            if (Tools.isOnline(rm) && rm.caprockweather_enabled) {
                // Check that the login information has been defined. Do not try to run if not
                if (rm.CaprockWeatherUserName == null) {
                	rm.caprockweather_enabled = false;
                	rm.sendAlertBox("Error", "CaprockWeather Username not defined");
                }
                else if (rm.CaprockWeatherPassword == null) {
                	rm.caprockweather_enabled = false;
                	rm.sendAlertBox("Error", "CaprockWeather Password not defined");
                }
                else if (rm.CaprockWeatherUserName.length() < 1) {
                	rm.caprockweather_enabled = false;
                	rm.sendAlertBox("Error", "CaprockWeather Username too short");                	
                }
                else if (rm.CaprockWeatherPassword.length() < 1) {
                	rm.caprockweather_enabled = false;
                	rm.sendAlertBox("Error", "CaprockWeather Password too short");
                }
                else {
                	
                	final HttpPost htp = new HttpPost();
                	// This copy is the fallback if tryLogin returns null, and the comparison point
                	// for deciding whether settings must be reapplied.
                	String oldkey = rm.key_caprockweather;
                	rm.key_caprockweather = htp.tryLogin(url, rm.CaprockWeatherUserName, rm.CaprockWeatherPassword);
                	
                    if(rm.key_caprockweather == null){
                    	Log.i(mLogTag, "CRW KEY RETURNED WAS NULL!");
                		rm.sendShortToast("Unable to validate CaprockWeather login");
                		if (oldkey != null) rm.key_caprockweather = oldkey;
                		else rm.key_caprockweather = "";
            			// The fallback key survives only when radar use is enabled and the key has
            			// over 10 characters. For example, an old key of "abc" fails the test, so
            			// everything is cleared and the NWS provider is selected.
            			if (!rm.caprockweather_radar_enabled || rm.key_caprockweather.length() <= 10) {
            				rm.caprockweather_enabled = false;
                    		rm.caprockweather_radar_enabled = false;
                    		rm.key_caprockweather = "";
                    		rm.sendDataProviderNWS();					
                			rm.sendAlertBox("Error", "Unable to contact the CaprockWeather server and no login key is available.\n Please try your login again");
            			}
            			else rm.sendDataProviderCRW();
                    	
            		}
                    else if(rm.key_caprockweather.equals("NO") || rm.key_caprockweather.equals("0")){
                    	// The exact answers "NO" and "0" mean the credentials were refused, so the
                    	// app stops using this provider until the login is entered again.
                    	Log.i(mLogTag, "CRW KEY RETURNED WAS NO!");
                		rm.sendAlertBox("Login error", "Your CaprockWeather login credentials were rejected. \nPlease verify your login information.");
                		rm.caprockweather_enabled = false;
                		rm.caprockweather_radar_enabled = false;
                		rm.key_caprockweather = "";
                		rm.sendDataProviderNWS();
                	}
                	else if(rm.key_caprockweather.length() > 10){
                		// Keep only the first line of the returned key
                		for(int ijk = 0; ijk < rm.key_caprockweather.length(); ijk++) {
                    		if(rm.key_caprockweather.charAt(ijk) == '\n'){
                    			// For example, a reply "abcdefghijkl\nxyz" is trimmed to
                    			// "abcdefghijkl".
                    			rm.key_caprockweather = rm.key_caprockweather.substring(0, ijk);
                    			// The new length equals ijk, which is below 9999, so this
                    			// assignment exits the loop after the first newline.
                    			ijk = 9999;
                    		}
                    	}               	
                    	rm.sendSuperShortToast("CaprockWeather login successful");
                    	// An unchanged key skips sendApplySettings, and the provider switch
                    	// happens only if radar use for it is enabled.
                    	if (!rm.key_caprockweather.equals(oldkey)) rm.sendApplySettings();
                    	if (rm.caprockweather_radar_enabled) rm.sendDataProviderCRW();
                    	b = null;
                	}
                	else{
                		// This covers any reply of 10 characters or fewer that is not "NO" or "0".
                		// The reply is shown in a toast and written to the log, and the app
                		// reverts to NWS data.
                		rm.sendToast("Received unexpected response from CaprockWeather. Login failed "+rm.key_caprockweather);
                		Logger myl = new Logger(mLogTag);
                		myl.writeLog("Received unexpected response from CaprockWeather. Login failed "+rm.key_caprockweather);
                		rm.sendDataProviderNWS();
                		b = null;
                	}
            	}
            }
            return b;

        }

        @Override
        protected void onPostExecute(Bundle result) {
        	// Called on the UI thread whatever branch ran, so the flags and key are saved even
        	// when no login was attempted.
        	rm.SavePreferences();
            super.onPostExecute(result);
        }

    }

}
