/*
 * Turns a long press on the radar view into actions. If the press landed on an on-screen button,
 * only the layers button does anything. Otherwise the touch is unprojected to a location, the
 * nearest radar site is looked up, and an option dialog is shown whose listener acts on that site
 * and location. The "Query screen touchpoint" option goes through DisplayProducts, which gathers
 * watches, warnings, storm reports and spotter hits at the point into a second dialog. Choices
 * there open product pages through GetWarningProduct or GetWatchProduct, or show a formatted
 * report dialog. All real work is delegated to the RadarMain passed in and its renderer.
 */
package com.BradaNex.Radar.Full;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.BradaNex.Metar.MetarHandler;
import com.BradaNex.SpotterNetwork.SpotterNetworkPositions;
import com.BradaNex.Sql.RadarSites;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LongPressMenu{
	
	final String LOG_TAG = LongPressMenu.class.getSimpleName();
	final boolean verbose = false;

	
	/**
	 * Typed as Context but only ever set from a RadarMain in the constructor, which is why the
	 * listeners cast it back to RadarMain.
	 */
	private Context mRm; //radar main
	
	
	public LongPressMenu(RadarMain rm){
		
		mRm = rm;
		
	}
	
	public void HandleLongPress(final RadarMain rm){
		
		// The flag is cleared before the button is identified so the next long press is not
		// treated as a button press; only the layers button has a long-press action.
		if (rm.mGLView.BUTTON_PRESSED == true) {
			rm.mGLView.BUTTON_PRESSED = false;
			
			short buttonNum = rm.buttonManager.ButtonWasPressed(rm, rm.mGLView.touchx, rm.mGLView.touchy);
			
			Log.d(LOG_TAG,"Some Button longpressed " + buttonNum);

			if (buttonNum == ButtonManager.LAYERS) {
				HandleLayerButtonLongPress(rm);
			}

		} else {
			
			// A null location means the touch could not be mapped to the globe, and then no dialog
			// is shown at all.
			Location touchloc = rm.DetermineUnprojectCoords(rm.mGLView.touchx, rm.mGLView.touchy);
		
			if (touchloc != null) {
				// Asks for exactly one closest site and takes element 0; TDWR sites are included
				// only when enable_tdwr_longpress is set. Its parameters fill the first menu
				// label.
				String closestrda = RadarSites.getClosestXSites(rm.sql, 1, (float)touchloc.getLatitude(), (float)touchloc.getLongitude(),
						rm.enable_tdwr_longpress)[0];
				String[] siteparms = RadarSites.getSiteParameters(rm.sql, closestrda);
				String s1 = "Orientation toggle";
				String s7;
				if (rm.centerScreenOnLocation)
					s7 = "Center on me = On";
				else
					s7 = "Center on me = Off";
				
				
				if (closestrda == null)
					rm.sendAlertBox("Error", "Program has thus far been unable to download required supplemental files.  Please ensure network connectivity exists before restarting.");
				else {
			
					String s4 = "Select RDA/Location:\n" + String.format(Locale.US, "%s-%s, %s",siteparms[0],siteparms[1],siteparms[2]);

					String s8 = "Query screen touchpoint";

					String s9 = "WX Observation retrieval";
					
					String s10 = "Radar Status-" + closestrda;
					
					String s11 = "Conditions/Forecast";
					
					
					// The array order sets the dialog positions, but the listener dispatches on
					// label text, so each label needs a distinct first three characters, or exact
					// text for the two capture entries.
					final CharSequence[] items = {s4, s8, s9, s11, s7, s10, s1, "Capture screenshot", "Capture animation"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(rm, R.style.PYKL3Theme));
					builder.setTitle("Select Option");
					builder.setIcon(R.drawable.rdaicon); 
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    
							rm.currentProduct = items[item].toString();
					    	String selectedItem = items[item].toString();
					    	
						    // Labels are matched by their first three characters; for example
						    // "Radar Status-" plus a site id yields "Rad".
						    if (selectedItem.substring(0, 3).equals("Ori")){
						    	rm.forceLandscape = !rm.forceLandscape;
						    	rm.ScreenOrientation();
								dialog.dismiss(); // Included only so popup disappears as soon as user clicks on an option
								
							}else if (selectedItem.substring(0, 3).equals("Cen")){
						    	rm.centerScreenOnLocation = !rm.centerScreenOnLocation;
						    	rm.SavePreferences();
								dialog.dismiss(); // Included only so popup disappears as soon as user clicks on an option
							
							} else if (selectedItem.substring(0, 3).equals("Rad")){
								// Drops the first character of the site id and upper-cases the
								// rest before appending it to the status page address.
								String pil = closestrda.substring(1).toUpperCase(Locale.US);
								String url = "http://data.caprockweather.com/ftms/FTM";
								url += pil;
								rm.ShowUrl(url);
								dialog.dismiss();
								
							} else if (selectedItem.substring(0,3).equals("Spo")){
								
								if (rm.radarRenderer != null){
									
									float touchtolerance = rm.calculateTouchTolerance();
									int id = rm.radarRenderer.sn.getClosest(touchloc, (2f * touchtolerance));
									
									if (id == -1)
										rm.sendShortToast("No Info");
									else {
										RadarMain rm1 = (RadarMain)mRm;
										SpotterNetworkPositions sn = new SpotterNetworkPositions(rm1,"");
										Bundle info = sn.getSpotterNetworkInfo(rm1.sql, id);
										if (info != null)
											rm1.ShowSNInfo(info);
									}
								}	
								dialog.dismiss();
								
							} else if (selectedItem.substring(0,3).equals("Can")){
								// Cancel, do nothing
								dialog.dismiss();
								
							}else if (selectedItem.substring(0,3).equals("Sel")){
								boolean set = false;
								// A new site within 800 km moves the view to the touch point,
								// a more distant one recenters the screen
								String rda = s4.substring(21, 25);
								Log.d(LOG_TAG, "RDA TO CHANGE: " + rda);
								Location csr = rm.radarloc;
								// distanceTo returns metres, so 800000 is the 800 km limit.
								// Picking the site that is already selected skips both the move
								// and the zoom reset.
								if (!rm.mCurrentSelectedRadar.equalsIgnoreCase(rda)){
									Location newsite = RadarSites.getRadarLocation(rm.sql, rda);
									if (csr.distanceTo(newsite) > 800000){
										rm.radarRenderer.resetCenterScreen();
									} else {
										rm.sendToCurrentLocation(touchloc.getLatitude(), touchloc.getLongitude());
										rm.setCenter(touchloc);
										set = true;
									}

									rm.radarRenderer.zoom = 0.4f;
									
								}
								// In the near case set is true and the site is not loaded here;
								// otherwise setRDA receives the lower-case id.
								if (!set)
									rm.setRDA(rda.toLowerCase(Locale.US),"HandleLongPress pos sendToCurrentLocation");
								// Radar type 10 gets no control update; for other types the radar
								// controls follow display flag 30 of the active view set, and then
								// the menu is rebuilt.
								if (rm.mRadarType != 10) {
									rm.sendMessageSetRadarControls(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
									rm.sendMessageSetAuxRadarControls(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
									rm.resetMenu();
								}
								dialog.dismiss();
								
								// Product times are refreshed only when the renderer already holds
								// site data.
								if (rm.radarRenderer.rda != null){
									rm.radarRenderer.rda.ProcessNexradTimes();
								}
								
							}else if (selectedItem.substring(0,3).equals("Que")){
								DisplayProducts(rm, touchloc);
								dialog.dismiss();
								
							}else if (selectedItem.equals("Capture screenshot")) {
								rm.GetScreenShot();
								dialog.dismiss();
							
							}else if (selectedItem.equals("Capture animation")) {
								rm.GetAnimation();
								dialog.dismiss();
									
							}else if (selectedItem.subSequence(0,5).equals("WX Ob")){
								MetarHandler mh = new MetarHandler(mRm,rm);
								mh.getClosest(rm.fm, touchloc);
								
							}else if (selectedItem.subSequence(0,3).equals("Con")){
								// Formatted with the US locale so the coordinates always use a dot
								// as the decimal separator, with five decimals each.
								String URL = String.format(Locale.US, "http://mobile.weather.gov/index.php?lat=%.5f&lon=%.5f", touchloc.getLatitude(), touchloc.getLongitude());
								Log.i(LOG_TAG, "NWSFCST: " + URL);
								rm.ShowUrl(URL);
							} else {
						    	dialog.dismiss();
						    }
					    }
					    
					    
					});

					AlertDialog alert = builder.create();
					alert.show();
					
					// show() does not block, so this re-render runs while the dialog is still
					// open.
					rm.radarRenderer.forceMapReRender();
				}
			}
		}
	}
	
	/**
	 * Collects everything near the touch point into three parallel arrays: items holds the labels,
	 * iTy the kind, and iD the key for the follow-up request.
	 */
	private void DisplayProducts(RadarMain rm,Location touchloc){
		final Tools t = new Tools(LOG_TAG);
		int itemcount = 0;
		
		// This tolerance is used as-is for storm reports; the spotter search doubles it.
		float touchtolerance = rm.calculateTouchTolerance();
		
		String[] watches = rm.radarRenderer.ahwatches.ReturnSelectedWatches(touchloc);
		String[] warnings = rm.radarRenderer.ahwp.ReturnSelectedWarnings(touchloc);
		String lsrtext = rm.radarRenderer.ahlsr.getClosest(touchloc, touchtolerance);
		int id = -1;
		
		// Spotter positions are searched only when display flag 15 is on for the active view set.
		if (rm.radarRenderer.displayArray[15][rm.radarRenderer.viewSet])
			id = SpotterNetworkQuery(rm, touchloc);
		
		// totalItems is only an upper bound, because expired warnings, and storm reports without
		// an active subscription, are counted but never added. That is why the dialog shows
		// Arrays.copyOf(items, itemcount), which drops the trailing null slots.
		int totalItems = 0;
		if (warnings != null)
			totalItems += warnings.length;
		if (watches != null)
			totalItems += watches.length;
		if (lsrtext != null)
			if (!lsrtext.equals("NONE"))
				totalItems +=1; //ONLY ONE LSR CAN BE DETECTED PER CALL
		if (id != -1)
			totalItems += 1; //ONLY ONE SN CAN BE DETECTED PER CALL
		
		final CharSequence[] items = new CharSequence[totalItems];
		final String[] iD = new String[totalItems];
		final String[] iTy = new String[totalItems];
		
		if (warnings != null) {
			
			Log.i(LOG_TAG, "Warning count="+warnings.length +" Total Items " + totalItems);
			if (warnings.length > 0){
				// The loop stops at the first null entry, so any entries after a gap are ignored.
				for (int i=0;i<warnings.length && warnings[i] != null;i++){
					
					String[] warnline = t.BreakPacket(warnings[i], ":");
					
					// Field 3 is an expiry in epoch seconds; multiplying by 1000 makes it
					// comparable with currentTimeMillis, and expired warnings are skipped.
					long expiry = Long.parseLong(warnline[3].trim()) * 1000;
					if (System.currentTimeMillis() <  expiry){
				
						if (warnline[2].equals("SPS"))
							items[itemcount] = warnline[2] + warnline[0].substring(1) + " " + warnline[1] + " (Spec Wx. Statement)";
						else
							items[itemcount] = warnline[2] + warnline[0].substring(1) + " " + warnline[1] + " (Warning)";
						iTy[itemcount] = "WARNING";
						// The key joins fields 0, 1 and 2 with no separator, and the click handler
						// cuts it back at offsets 0–4, 4–8 and 8–11. This only round-trips when
						// fields 0 and 1 are four characters each; for example, widths 4, 4 and 3
						// give an 11-character key.
						iD[itemcount] = warnline[0] + warnline[1] + warnline[2];
						itemcount++;
					}
				}
			}
		}
		
		if (watches != null){
			
			Log.i(LOG_TAG, "Watch count="+watches.length +" Total Items " + totalItems);
			if (watches.length > 0){
				for (int i=0;i<watches.length && watches[i] != null;i++){
					String[] watchline = t.BreakPacket(watches[i], ":");
				
					items[itemcount] = watchline[0] + " " + watchline[1] + " (Watch)";
					iTy[itemcount] = "WATCH";
					// The watch key joins fields 4, 1 and 3 with ":" and is passed unchanged as
					// the id query parameter.
					iD[itemcount] = watchline[4] + ":" + watchline[1] + ":" + watchline[3];
					itemcount++;
				}
			}
			
		}
		
		if (lsrtext != null){
			
			Log.i(LOG_TAG, "LSR =" + lsrtext +" Total Items " + totalItems);
			// A storm report is listed only when either provider has both its enabled and LSR
			// flags set; "NONE" marks that nothing was found.
			if ((rm.allisonhouse_enabled && rm.allisonhouse_lsr_enabled) || ((rm.caprockweather_enabled) && (rm.caprockweather_lsr_enabled))){
				if (!lsrtext.equals("NONE")){
					String [] results = t.BreakPacket(lsrtext, ":");
							
					
					items[itemcount] = results[0] + " (Storm Report)";
					iTy[itemcount] = "LSR";
					// The whole raw line is kept as the key, and the click handler splits it
					// again.
					iD[itemcount] = lsrtext;
					itemcount++;
				}
			}
			
			
		}
		
		
		if (id != -1){
			
			Log.i(LOG_TAG, "Spotter ID=" + id +" Total Items " + totalItems);
			items[itemcount] = "Spotter Query";
			iTy[itemcount] = "SPOTTER";
			// The spotter id is stored as text and parsed back with Integer.parseInt when clicked.
			iD[itemcount] = String.format(Locale.US,"%d" ,id);
			itemcount++;
		}
			
		
		// When nothing survived filtering, a toast is shown instead of an empty dialog.
		if (itemcount == 0)
			rm.sendShortToast("No item selected");
		else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(rm, R.style.PYKL3Theme));
			builder.setTitle("Select Option");
			builder.setIcon(R.drawable.rdaicon); 
			builder.setItems(Arrays.copyOf(items, itemcount), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	
			    	// The index is valid for iTy and iD because the same itemcount filled all
			    	// three arrays in step.
			    	if (iTy[item].equals("WARNING"))
			    		GetWarningProduct(rm, iD[item].substring(0, 4), iD[item].substring(4, 8), iD[item].substring(8, 11));
		    	
			    	if (iTy[item].equals("WATCH"))
			    		GetWatchProduct(rm, iD[item]);
			    	
			    	if (iTy[item].equals("SPOTTER")){
						int ID = Integer.parseInt(iD[item].trim());
						RadarMain rm1 = (RadarMain)mRm;
						SpotterNetworkPositions sn = new SpotterNetworkPositions(rm1,"");
						Bundle info = sn.getSpotterNetworkInfo(rm1.sql, ID);
						if (info != null)
							rm1.ShowSNInfo(info);
			    	}
			    	
			    	if (iTy[item].equals("LSR")){
			    		Tools t = new Tools(LOG_TAG);
						try {    
							String LSRLine [] = t.BreakPacket(iD[item], ":");
						
							String type = LSRLine[0];
							// Field 3 is epoch seconds, so it is multiplied by 1000 to build the
							// Date shown in the report.
							long epoch = Long.parseLong(LSRLine[3].trim());
							SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy HH:mm (Z)", Locale.US);
							Date resultdate = new Date(epoch * 1000);
							String formattedDate = sdf.format(resultdate);
							
							String mag = LSRLine[1];
							if (mag == null) mag = "";
							String ci = LSRLine[6];
							if (ci == null) ci = "";
							String city = LSRLine[4];
							if (city == null) city = "";
							String state = LSRLine[6];
							if (state == null) state = "";
							String comment = LSRLine[7];
							if (comment == null) comment = "";
							String county = LSRLine[5];
							if (county == null) county = "N/A";
							String source = LSRLine[8];
							if (source == null) source = "";
							
							// A comment containing "null" and a magnitude of "NULL" are both shown
							// as empty text.
							if (comment.contains("null")) comment = "";
							
							String entity = "County";
							
							// Reports for LA label the area as a Parish instead of a County.
							if (state.toUpperCase(Locale.US).equals("LA")) entity = "Parish";
							
							
							if (mag.equals("NULL")) mag = "";
							
							String reportText = String.format("%s %s\n\n%s\n%s,%s\n%s %s\nSource: %s\n\n%s", type, mag,formattedDate, city, state, county, entity, source, comment);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(rm,R.style.PYKL3Theme));
				    		
							
							builder.setIcon(R.drawable.rdaicon);
							builder.setTitle("Local Storm Report");
							builder.setMessage(reportText)
							.setPositiveButton("OK", null)
							.show();
							
							
						} catch (Exception e) {
							// Any parse or index failure only logs the exception and the raw line;
							// no dialog appears.
							Log.e(LOG_TAG, "LSR Formatting Exception " + e.toString());
							Log.e(LOG_TAG, iD[item]);
						}
					
			    	}
			    }
			});
		AlertDialog alert = builder.create();
		alert.show();
		}
	}
	
	
	private void GetWarningProduct(RadarMain rm, String WFO, String ETN, String PHENOM){
		
		// Only the first two characters of the type go into the id, joined with the office and
		// number by ":"; a warnings_url containing "caprockweather" switches to that provider's
		// address.
		String url = "http://pykl3.allisonhouse.com/ww.php?id=" + WFO + ":" + ETN + ":" + PHENOM.subSequence(0, 2);
		
		if (rm.warnings_url.contains("caprockweather"))
		
			url = "http://data.caprockweather.com/warnings.php?id=" + WFO + ":" + ETN + ":" + PHENOM.subSequence(0, 2); //PHENOMENA
		
		Log.i(LOG_TAG, url);
		
		rm.ShowUrl(url);
		
	}
	
	/**
	 * The address is chosen by the watch source's provider code, 2 or 1, and embeds that
	 * provider's key; any other code returns without opening anything.
	 */
	private void GetWatchProduct(RadarMain rm, String query){
		
		String url = "";
		
		// Provider 2 is AllisonHouse, provider 1 is CaprockWeather
		if (rm.radarRenderer.ahwatches.GetDataProvider() == 2)
			url = "http://pykl3.allisonhouse.com/feeds/" + rm.key_allisonhouse + "/boxes.php?id=" + query;
		else if (rm.radarRenderer.ahwatches.GetDataProvider() == 1)
			url = "http://data.caprockweather.com/" + rm.key_caprockweather + "/cw_mobile/watches.php?id="  + query;
		else return;
		
		// The URL carries the subscription key, so only the query is logged
		Log.i(LOG_TAG, "Watch product id=" + query);
		
		rm.ShowUrl(url);
		
	}
	
	/**
	 * Returns -1 when the renderer is missing or when no spotter lies within twice the touch
	 * tolerance.
	 */
	private int SpotterNetworkQuery(RadarMain rm, Location touchloc){
		
		int id = -1;
		
		if (rm.radarRenderer != null){
			
			float touchtolerance = rm.calculateTouchTolerance();
			id = rm.radarRenderer.sn.getClosest(touchloc, (2f * touchtolerance));
				
		}
		return id;
	}
	
	/**
	 * The only long-press action for a button: opens the layer selection dialog.
	 */
	private void HandleLayerButtonLongPress(RadarMain rm){
		Log.d(LOG_TAG,"GEAR BUTTON LONGPRESSED!");
		
		rm.LaunchLayerSelectionBox();
		
	}
	
	
	
}
