package com.BradaNex.Dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.BradaNex.Radar.Full.RadarMain;

/**
 * Displays an AlertDialog to notify the user of new "premium" (ie: non-free) features in the app, and prompt the user
 * to get the upgrade version.
 * 
 */

public class NewFeatureAlerts
{

  private final RadarMain mRm;

  /**
   * The check runs during construction, and each construction counts as one visit.
   */
  public NewFeatureAlerts(RadarMain thisrm,
                          int numberOfTimesRun)
  {
    mRm = thisrm;

    checkFeature("evaps", numberOfTimesRun);

  }

  /**
   * Alerts the user about a feature once the run count reaches the feature's stored threshold
   * 
   * @param feature_key
   * @param numberOfTimesRun
   */
  private void checkFeature(String feature_key, int numberOfTimesRun)
  {

    SharedPreferences prefs = mRm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Activity.MODE_PRIVATE);
    prefs.getInt("numberOfTimesRun", 0);
    String key = feature_key + "_thresh";
    int productThreshold = prefs.getInt(key, 0);
    Log.d("NEWFEATURE", "SKU " + key + " Numtimesrun " + numberOfTimesRun + " Prod Thresh " + productThreshold);
    // First check: alert two runs from now
    if (productThreshold == 0)
      productThreshold = numberOfTimesRun + 2;
    // Written back on every call. Once stored, the threshold stays fixed, e.g. first seen at run 5
    // it stores 7, and the alert shows at run 7 or later.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(key, productThreshold);
    editor.commit();

    if (numberOfTimesRun >= productThreshold)
    {
      mRm.sendAlertBox("New feature!",
          "For higher resolution radar visualization, check out the EVAPS feature\n" + "Menu>Settings>In App Purchases");
      SharedPreferences.Editor ed = prefs.edit();
      // Raises the threshold to 999999, so the alert does not repeat until the run count reaches
      // it.
      ed.putInt(key, 999999);
      ed.commit();
    }
  }
}
