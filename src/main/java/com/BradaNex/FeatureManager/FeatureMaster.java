/*
 * Holds the combined ADSB unlock state in ADSB_MASTER and handles licensing-library callbacks for
 * RadarMain. CheckFeatureStatus asks AddonFeatureManager for the stored ADSB key result. The
 * LicenseCheckerCallback methods show toasts through the activity. A denial whose reason is not a
 * retry also opens the store page and starts the app quitting.
 */
package com.BradaNex.FeatureManager;

import com.BradaNex.Radar.Full.RadarMain;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public class FeatureMaster implements LicenseCheckerCallback{
	
	
	public boolean ADSB_MASTER;
	private RadarMain ra;
	
	public FeatureMaster( RadarMain radarMain )
	{
		ra = radarMain;
	}
	
	public void CheckFeatureStatus( RadarMain r )
	{
		ra = r;
		AddonFeatureManager am = new AddonFeatureManager();
		boolean local_adsb = am.RetriveFeatureStatus("ADSB", ra.uniqueID, ra);
		boolean market_adsb = false;
		
		// market_adsb is false here, so ADSB_MASTER ends up equal to the local key result.
		ADSB_MASTER = local_adsb | market_adsb;
		
	}
	
	public void EnsureFeaturesAreAllowed( RadarMain rm)
	{
		ADSB_MASTER = false;
	}
	
	@Override
	public void allow(int reason) {
		if (ra.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
		ra.sendShortToast("Allow");
		ra.sendShortToast(translateReturn(reason));
	}

	@Override
	public void dontAllow(int reason) {
		if (ra.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
		ra.sendShortToast("DisAllow");
		ra.sendShortToast(translateReturn(reason));
		// Policy.RETRY only asks the user to try again; any other reason opens the store page and
		// calls initializeQuit.
		if(reason == Policy.RETRY)
		{
			ra.sendShortToast("License Not verified Please retry");
		}
		else
		{
			ra.sendShortToast("License Not verified.  Please consider purchasing the program or contact support@weatherapp.example for assistance");
			String url = "https://play.google.com/store/apps/details?id=com.BradaNex.Radar.Full";
			ra.ShowUrl(url);
			ra.initializeQuit();
		}
			
	}
	
	@Override
	public void applicationError(int errorCode) {
		ra.sendShortToast("License Check Error Code " + errorCode);
		ra.sendShortToast(translateReturn(errorCode));
	}
	
	/**
	 * Maps a licensing reason or error code to a label for the toasts; unknown codes fall to the
	 * default, so 7 gives "Not Found 7".
	 */
	private String translateReturn( int errorcode)
	{
		String s;
		switch(errorcode)
		{
		case 0:
			s = "Licensed";
			break;
		case 1:
			s = "Not Licensed";
			break;
		case 2:
			s = "LICENSED_OLD_KEY";
			break;
		case 3:
			s = "ERROR NOT MARKET MANAGED";
			break;
		case 4:
			s = "ERROR_SERVER_FAILURE";
			break;
		case 5:
			s = "ERROR_OVER_QUOTA";
			break;
		case 256:
			s = "Licensed";
			break;
		case 257:
			s = "ERROR CONTACTING SERVER";
			break;
		case 258:
			s = "ERROR_INVALID_PACKAGE_NAME";
			break;
		case 259:
			s = "ERROR_NON_MATCHING_UID";
			break;
		case 291:
			s = "Retry";
			break;
		case 561:
			s = "Not Licensed";
			break;
		default:
			s = "Not Found " + errorcode;
		}
		return s;
	}
}
