/*
 * Holds per-sweep radial decoding settings: start and step angle, bytes and range bins per radial,
 * first bin, sweep center, radial count and a low-return cutoff. colorTableType is public and
 * starts at 0.
 */
package com.BradaNex.NexradDecode;

public class DecodeNexradData {
    final boolean verbose = false;
    static final String LOG_TAG = DecodeNexradData.class.getSimpleName();
    private double radialStartAngle;
    private double radialDeltaAngle;
    private int numberOfBytesInRadial;
    private int numberOfRangeBins;
    private int indexOfFirstRangeBin;
    private int iCenterOfSweep;
    private int jCenterOfSweep;
    private int numberOfRadials;
    private boolean filterLowReturns;
    private float lowReturnCutoff;
    public int colorTableType = 0;
    public DecodeNexradData() {
    }
}
