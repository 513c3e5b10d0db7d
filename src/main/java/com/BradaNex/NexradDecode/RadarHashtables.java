/*
 * Looks up per-station radar site data (latitude, longitude, elevation, location name and state),
 * held as string values in five hashtables keyed by upper-case station identifier. A single lazily
 * created instance is shared through getSharedInstance. The getters normalise the key, parse
 * numeric strings and fall back to defaults. getClosestICAO scans the latitude table to find the
 * nearest station.
 */
package com.BradaNex.NexradDecode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class RadarHashtables {
		
	private static RadarHashtables nxhash;
	
	private Hashtable<String, String> nexhashLat;
	private Hashtable<String, String> nexhashLon;	
	private Hashtable<String, String> nexhashElev;		
	private Hashtable<String, String> nexhashLocation;
	private Hashtable<String, String> nexhashState;
	
	private RadarHashtables() {
		
				
}
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static RadarHashtables getSharedInstance(){
			if(nxhash==null){
				nxhash = new RadarHashtables();
			}
			return nxhash;
		
	}
	
	
	
	public double getLat(String icao){
		// Returns -999.0 when the key is absent or any exception occurs, such as a null icao or an
		// unparsable value; getLon and getElev use the same sentinel.
		double d = - 999.0;
		try {
			if(nexhashLat.containsKey(icao.trim().toUpperCase(Locale.US))) {
				// The key is trimmed and upper-cased with Locale.US, so " kgsp " and "KGSP" find
				// the same entry.
				d = Double.parseDouble(nexhashLat.get(icao.trim().toUpperCase(Locale.US)));
			}
		} catch (Exception e) {};
			
		return d;
	}
	
	public double getLon(String icao){
		double d = - 999.0;
		try {
			if(nexhashLon.containsKey(icao.trim().toUpperCase(Locale.US))){
				d = Double.parseDouble(nexhashLon.get(icao.trim().toUpperCase(Locale.US)));
			}	
		} catch (Exception e) {};
			
		return d;
	}
	
	
	public double getElev(String icao){
		double d = - 999.0;
		try {
			if(nexhashElev.containsKey(icao.trim().toUpperCase(Locale.US))){
				d = Double.parseDouble(nexhashElev.get(icao.trim().toUpperCase(Locale.US)));
			}	
		} catch (Exception e) {};
			
		return d;
	}
	
	public String getLocation(String icao){
		// Empty string when the station is unknown or the lookup throws; getState behaves the
		// same.
		String s = "";
		try {
			if (nexhashLocation.containsKey(icao.trim().toUpperCase(Locale.US))) {
				s = nexhashLocation.get(icao.trim().toUpperCase(Locale.US));
			}	
		} catch (Exception e) {};
			
		return s;
	}
	
	public String getState(String icao){
		String s = "";
		try {
			if(nexhashState.containsKey(icao.trim().toUpperCase(Locale.US))){
				s = nexhashState.get(icao.trim().toUpperCase(Locale.US));
			}
		} catch (Exception e) {};
				
		return s;
	}
	
	/**
	 * Uses plain Euclidean distance on degrees rather than great-circle distance. Returns null
	 * when the table is empty, and every key must also have a longitude entry or
	 * Double.parseDouble throws.
	 */
	public String getClosestICAO(double lat, double lon){
		double matchingDist = 9999999;
		String matchingIcao = null;
		Enumeration<String> e = nexhashLat.keys();
		while (e.hasMoreElements()){
			Object key = e.nextElement();
			double keyLat = Double.parseDouble((String) nexhashLat.get(key));
			double keyLon = Double.parseDouble((String) nexhashLon.get(key));
			double dist = Math.sqrt(
					Math.pow(keyLat-lat, 2) +
					Math.pow(keyLon-lon, 2)
					);
			if (dist < matchingDist){
				matchingDist = dist;
				matchingIcao = key.toString();
			}
		}
		
		return matchingIcao;
	}
	
	
	/**
	 * Builds its own instance rather than using the shared one, and prints every lookup for one
	 * station, defaulting to KGSP.
	 */
	public static void test(String[] args){
		System.out.println("TESTING NexradHashtables Object");
		RadarHashtables nxhash = new RadarHashtables();
		String icao;
		if (args.length>0){
			icao = args[0].toUpperCase(Locale.US);
		} else {
			icao = "KGSP";
		}
		
		System.out.println(icao + "  :::  " +
				nxhash.getLat(icao) + " , " +
				nxhash.getLon(icao) + " , " +
				nxhash.getElev(icao) + " , " +
				nxhash.getLocation(icao) + " , " +
				nxhash.getState(icao)
			);
		
		System.out.println("FINISHED TESTING");
	}
	
	/**
	 * Left-pads the binary form with zeros to bitsInRep characters; for example, 5 with 8 gives
	 * 00000101. Longer values are left unchanged, and negative ints yield their 32-bit
	 * two's-complement form.
	 */
	public static String getPaddedBitString(int sourceInt, int bitsInRep){
		String binRep = Integer.toBinaryString(sourceInt);
		int bitsNow = binRep.length();
		for (int b=0; b < bitsInRep-bitsNow ; b++){
			binRep = "0"+binRep;
		}
		return binRep;
	}
	
	
} //END of Class
