package com.BradaNex.RadarEngine;

/**
 * A URL that was downloaded and decoded, with the time (epoch ms) it was received.
 */
public class AcquiredUrls {
	public long epochtime;
	public String url;
}
