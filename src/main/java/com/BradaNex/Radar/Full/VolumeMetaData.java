/*
 * Plain field holder for one radar volume: location, times, elevation, level scale, value range,
 * product code and vcp.
 */
package com.BradaNex.Radar.Full;

import android.location.Location;

public class VolumeMetaData {
	public float levelIincrement;
	public short numberOfLevels;
	Location radarLocation;
	long volumeEpoch;
	long nextVolumeDueEpoch;
	float elevationAngle;
	public float minLevel;
	float min;
	float max;
	short productCode;
	short vcp;
}//end class
