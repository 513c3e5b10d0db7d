/*
 * Keeps per-feature unlock keys in the app's shared preferences, one entry per feature ID.
 * GenerateFeatureKey stores Encrypt.encrypt of the feature ID after calling GenerateKey with the
 * user's unique ID. isFeatureAuthorized and RetriveFeatureStatus read that entry and pass it to
 * RetrieveFeatureStatusFromPreferences. That method counts the feature as authorized only when the
 * entry decrypts back to the same feature ID. RemoveFeaturePrivilege overwrites the entry.
 */
package com.BradaNex.FeatureManager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.BradaNex.Key.Encrypt;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;

public class AddonFeatureManager {

	private String mLogTag = AddonFeatureManager.class.getSimpleName();


	public void GenerateFeatureKey( String featureID, String uniqueID, RadarMain rm)
	{
		
		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences",
        		Activity.MODE_PRIVATE);
        String storedKey = prefs.getString(featureID, null);
        
        Encrypt enc = new Encrypt();
        enc.GenerateKey(uniqueID);
        
    	
        SharedPreferences settings = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences",
        		Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
			
        // The value stored is the encrypted feature ID itself, which
        // RetrieveFeatureStatusFromPreferences later decrypts and compares against the plain ID.
        editor.putString(featureID, Encrypt.encrypt(featureID));
        
        // commit writes synchronously, so a check made right after this call reads the new key.
        editor.commit();
        
        new Logger(mLogTag).writeLog("Generated key for " + featureID + " User:" + uniqueID);
	}
	
	public boolean isFeatureAuthorized(String featureID, RadarMain rm)
	{
		// Try to Get from Preferences
		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences",
        		Activity.MODE_PRIVATE);
        String storedKey = prefs.getString(featureID, null);
        Log.d(mLogTag, "FEATURE - Retrieved key " + storedKey);

		// A missing entry means no key was ever stored, so the answer is false without any
		// decryption.
		if(storedKey != null)
		{
			return RetrieveFeatureStatusFromPreferences(featureID, storedKey, rm.uniqueID);
		}		
		return false;
	}
	
	public boolean RetriveFeatureStatus ( String featureID, String uniqueID, RadarMain rm)

	{
		boolean retValToReturn = false;
		// Try to Get from Preferences
		SharedPreferences prefs = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences",
        		Activity.MODE_PRIVATE);
        String storedKey = prefs.getString(featureID, null);
        Log.d(mLogTag, "FEATURE - Retrieved key " + storedKey);

        if( storedKey != null)
        {
        	retValToReturn = RetrieveFeatureStatusFromPreferences(featureID, storedKey, rm.uniqueID);
        	new Logger(mLogTag).writeLog("FEATURE KEY RETRIEVAL WAS " + retValToReturn);
        }
        return retValToReturn;
	}
	
	public boolean RetrieveFeatureStatusFromPreferences(String featureID,
			String featureIDkey, String uniqueID) {
		// featureIDkey is the ENCRYPTED featureID
		Encrypt enc = new Encrypt();
        enc.GenerateKey(uniqueID);
        String storedkey = enc.decrypt(featureIDkey);
        // equals is called on the featureID argument, so a null featureID throws; a null or
        // different decrypted string gives false.
        if(featureID.equals(storedkey))
		{
        	new Logger(mLogTag).writeLog("FEATURE KEY for " + featureID + " AUTHORIZED");

			return true;
		}
		else
		{
        	new Logger(mLogTag).writeLog("FEATURE KEY for " + featureID + " NOT AUTHORIZED");

			return false;
			
		}
		
	}
	
	public void RemoveFeaturePrivilege( String featureID, RadarMain rm)
	{
				
		// Remove key from preferences

		new Logger(mLogTag).writeLog("REMOVING FEATURE KEY from preferences" );
		
      SharedPreferences settings = rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences",
      		Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // The entry is overwritten with an empty string instead of being removed, so later reads get
      // a non-null value and go through the decrypt-and-compare check rather than the null
      // shortcut.
      editor.putString(featureID, "");
      editor.commit();
      
      new Logger(mLogTag).writeLog("Removing feature privilege for " + featureID);

	}
	
	
	
}
