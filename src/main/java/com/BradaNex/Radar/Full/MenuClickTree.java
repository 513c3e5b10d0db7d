/*
 * Dispatches an action bar menu selection inside its constructor. Fixed item ids call the matching
 * RadarMain action. View-set items switch the renderer's view set and refresh the on-screen
 * controls through updateOnScreenItems. Any other id is read as a product entry for the current
 * radar type. After the branch, valid is set true and the renderer's labels are forced to update.
 */
package com.BradaNex.Radar.Full;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class MenuClickTree {

	private RadarMain radmain;
	private static final boolean verbose = false;
	public boolean valid;
	

	
	public MenuClickTree(MenuItem item, RadarMain rm, Menu mActionBarMenu) {
		
		Logger l = new Logger("Menu Selection");
		
		if(item.getItemId() == R.id.quit) {
			rm.initializeQuit();
		} else if(item.getItemId() == R.id.help) {
			rm.displayHelp();
		} else if(item.getItemId() == R.id.conusradar) {
			rm.ConusRadar();
		}else if(item.getItemId() == R.id.lsrlist) {
			// The storm report list needs either provider with both its enabled and LSR flags;
			// otherwise a toast explains the subscription requirement.
			if (((rm.allisonhouse_enabled)&&(rm.allisonhouse_lsr_enabled)) || ((rm.caprockweather_enabled) && (rm.caprockweather_lsr_enabled)))
				rm.ShowLsrList();
			else
				rm.sendToast("LSRs require an activated AllisonHouse or CaprockWeather subscription");
		}else if(item.getItemId() == R.id.warnings) {
			rm.ShowWarningList();
		}else if(item.getItemId() == R.id.textproduct) {
			rm.LaunchPilRequest();
		} else if(item.getItemId() == R.id.SelectRda) {
			rm.RadarSelectionDialog();
		} else if(item.getItemId() == R.id.selectProductButton) {
			valid = true;
		} else if(item.getItemId() == R.id.preferences) {
			// The current state is saved before the settings activity opens; its result returns
			// under PREFERENCES_RESULT.
			rm.SavePreferences();
			Intent settingsActivity = new Intent(rm, PreferencesFromXml.class);
			rm.startActivityForResult(settingsActivity, rm.PREFERENCES_RESULT);
		} else if(item.getItemId() == R.id.spchome) {
			
			rm.SPCHomePage();
		} else if(item.getItemId() == R.id.swomcd) {
			
			rm.RequestMCD();
		} else if(item.getItemId() == R.id.mesoanalysis) {
			
			rm.SPCMesoAnalysis();
			
		} else if(item.getItemId() == R.id.swowatch) {
			
			rm.RequestWatches();
		} else if(item.getItemId() == R.id.spcday1) {
			
			rm.RequestSwody1();
		} else if(item.getItemId() == R.id.spcday2) {
			
			rm.RequestSwody2();
		} else if(item.getItemId() == R.id.spcday3) {
			
			rm.RequestSwody3();
		} else if(item.getItemId() == R.id.spcday48) {
			
			rm.RequestSwody48();
		} else if(item.getItemId() == R.id.spcfire){
			rm.RequestSPCFireWeather();
			
		} else if(item.getItemId() == R.id.visual){
			
			// These satellite requests pass 0, while the loop and CONUS items below call request
			// methods with 6.
			rm.RequestVisibleSatellite(0);
		} else if(item.getItemId() == R.id.infrared){
			
			rm.RequestIRSatellite(0);
		}else if(item.getItemId() == R.id.watervapor){
			
			rm.RequestWaterVaporSatellite(0);
		}else if(item.getItemId() == R.id.snreport){
			
			rm.SubmitSpotterNetworkReport();
		} else if(item.getItemId() == R.id.viewimages){
			rm.openFolder();
			
		} else if(item.getItemId() == R.id.visualloop){
			
			rm.RequestVisibleSatellite(6);
			
			
		} else if(item.getItemId() == R.id.infraredloop){
			
			rm.RequestIRSatellite(6);
			
		} else if(item.getItemId() == R.id.watervaporloop){
			
			rm.RequestWaterVaporSatellite(6);
			
		} else if(item.getItemId() == R.id.visualconus){
			
			rm.requestVisConus((int)6);
			
		} else if(item.getItemId() == R.id.infraredconus){
			
			rm.requestIRConus((int)6);
			
		} else if(item.getItemId() == R.id.watervaporconus){
			
			rm.requestWVConus((int)6);
			
		}else if(item.getItemId() == R.id.augreal) {
			rm.StartAugmentedReality();
		
		} else if (item.getItemId() == R.id.menu_viewset_1) {
			// Menu entries 1 to 5 select view-set indexes 0 to 4, and the controls are then
			// refreshed to match that set's display flags.
			rm.radarRenderer.viewSet = 0;
			MenuClickTree.updateOnScreenItems(rm);
		} else if (item.getItemId() == R.id.menu_viewset_2) {
			rm.radarRenderer.viewSet = 1;
			MenuClickTree.updateOnScreenItems(rm);
		} else if (item.getItemId() == R.id.menu_viewset_3) {
			rm.radarRenderer.viewSet = 2;
			MenuClickTree.updateOnScreenItems(rm);
		} else if (item.getItemId() == R.id.menu_viewset_4) {
			rm.radarRenderer.viewSet = 3;
			MenuClickTree.updateOnScreenItems(rm);
		} else if (item.getItemId() == R.id.menu_viewset_5) {
			rm.radarRenderer.viewSet = 4;
			MenuClickTree.updateOnScreenItems(rm);
		} else if (item.getItemId() == R.id.menu_viewset_config) {
			rm.LaunchLayerSelectionBox();
			MenuClickTree.updateOnScreenItems(rm);
		} else if(rm.mRadarType == 0) { // WSR-88D products
		
			// WSR-88D product items use ids 100–199, mapped to products88d by subtracting 100; for
			// example, id 105 selects products88d[5].
			for (int i=0; i<100; i++)
				if(item.getItemId() == (i + 100)) {
					String rp = Constants.products88d[i];
					rm.ProcessProduct(rp, 0);
					rm.resetMenu();
				}
		} else if(rm.mRadarType == 1) { // TDWR products
		
			// TDWR product items use ids 200–399, mapped to productsTdwr by subtracting 200; for
			// example, id 203 selects productsTdwr[3].
			for (int i=0; i<200; i++)
				if(item.getItemId() == (i + 200)) {
					String rp = Constants.productsTdwr[i];
					rm.ProcessProduct(rp, 0);
					rm.resetMenu();
				}
		} else {
			valid = false;
		}
		valid = true;
		rm.radarRenderer.ForceUpdateLabels();
	}
	
	private void notifyUserOfAR(RadarMain rm)
	{
		radmain = rm;
	}
	

	/***********************************************************************************************************************************************************
	 * Other utility functions ****
	 ***********************************************************************************************************************************************************/
	
	public static void updateOnScreenItems(RadarMain rm) {
		// The radar controls follow display flag 30 of the active view set, but the CONUS view
		// always hides them. The zoom and home controls follow flags 31 and 43 in either case.
		rm.radarRenderer.setMetarMode();

			if (!rm.radarRenderer.CONUSVIEWENABLED) {
				rm.sendMessageSetRadarControls(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
				rm.sendMessageSetAuxRadarControls(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
			} else {
				rm.sendMessageSetRadarControls(false);
				rm.sendMessageSetAuxRadarControls(false);
			}
			rm.sendMessageSetZoomControls(rm.radarRenderer.displayArray[31][rm.radarRenderer.viewSet]);
			rm.sendMessageSetHomeControl(rm.radarRenderer.displayArray[43][rm.radarRenderer.viewSet]);
	}

}
