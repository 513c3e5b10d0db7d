/*
 * Builds a per-index color lookup for a radar product. Callers set the product with
 * setRadarProduct and the scaling with setTableParameters, then call createColorTable.
 * setTableParameters loads color bands from a file through HandleColorEntries only when minimum,
 * maximum and interval are all known. Only the DWD type with product "PX_Product250" yields a
 * table; every other combination returns null. In that table, slots 0 and 1 hold the missing and
 * no-detection colors, and every other slot gets a color interpolated in HSV inside the band that
 * contains its value.
 */
package com.BradaNex.Radar.ColorTable;

import android.graphics.Color;

public class ColorTable {
    private static final String DWD_Z = "PX_Product250";
    public static final int Z=1;
    public static final int V=2;
    public static final int SRM = 3;
    public static final int W = 4;
    public static final int ZDR = 5;
    public static final int CC = 6;
    public static final int KDP = 7;
    public static final int ET = 8;
    public static final int VIL = 9;
    public static final int OHP = 10;
    public static final int THP = 11;
    public static final int STP = 12;
    public static final int LRM = 13;
    public static final int WSR88D = 17;
    public static final int TDWR = 18;
    public static final int DWD = 19;

    /**
     * Sentinel values. MISSING marks an unset parameter and is also the marker on slot 0, while ND
     * is the marker on slot 1.
     */
    private static final float MISSING = -9999;
    private static final float ND = -9998;
    private static final float RF = -9997;

    private int mRadType;
    private String mRadProd;
    private float[] mRawArray;
    private int mRadProdIndex;
    private float mMinValue;
    private float mMaxValue;
    private float mInterval;
    private int mNumIndices;
    private int mColorND;
    private int mColorMissing;
    private int mColorRangeFolded;
    private int mColorBackground;
    private float[] mValuesArray;
    private ColorEntry[] mColorEntries;

    private static final boolean mVerbose = false;

    /**
     * @param radType radar type
     */
    public void setRadarProduct(int radType, String prodDesc) {
        mRadType = radType;
        // Trimmed so that the equals check against DWD_Z in createColorTable ignores surrounding
        // spaces.
        mRadProd = prodDesc.trim();
    }

    /**
     * @param minvalue minimum value
     * @param maxvalue maximum value
     * @param increment delta between two indices
     * @param numIndices number of indices
     */
    public boolean setTableParameters (String filename, float minvalue, float maxvalue, float increment, int numIndices, float[] rawarray, float[] valuesarray) {
        mMinValue = minvalue;
        mMaxValue = maxvalue;
        mInterval = increment;
        mNumIndices = numIndices;
        mValuesArray  = valuesarray;
        mRawArray = rawarray;
        boolean ctIncomplete;

        // Returns true when the table is incomplete. In that case the file is not read, and colors
        // from any earlier call stay in place.
        ctIncomplete = checkCtValues();
        if (!ctIncomplete) {
            HandleColorEntries hce = new HandleColorEntries(filename);
            mColorND = hce.colorBelowThreshold;
            mColorMissing = hce.colorMissing;
            mColorRangeFolded = hce.colorRangeFolded;
            mColorBackground = hce.colorBackground;
            mColorEntries = hce.colorEntries;
        }
        return ctIncomplete;
    }

    /** Checks Colortable Values and assigns values if not already in CT; returns true if any value is missing */
    private boolean checkCtValues() {
        if (mMaxValue == MISSING) {
            if ((mMinValue != MISSING) && (mInterval != MISSING) && (mNumIndices != MISSING)) {
                // Derives the maximum from the other values. For example, min -32.5, interval 0.5
                // and 256 indices give -32.5 + 128 = 95.5.
                mMaxValue = mMinValue + mInterval * mNumIndices;
            }
        }
        return (mMinValue == MISSING) || (mMaxValue == MISSING) || (mInterval == MISSING);
    }

    /** Main method creating colortable */
    public ColorIndex[] createColorTable() {
        ColorIndex[] mCT = null;

        if ((mRadType == DWD) && (mRadProd.equals(DWD_Z))) {
            mCT = makeDWDReflectivity();
        }

        return mCT;
    }

    private ColorIndex[] makeDWDReflectivity() {
        ColorIndex[] mCI;
        // Zero indices yield no table. Otherwise rawarray and valuesarray must hold at least
        // mNumIndices entries.
        if (mNumIndices==0) {
            mCI = null;
        } else {
            mCI = new ColorIndex[mNumIndices];
            for (int i=0;i < mNumIndices; i++) {
                mCI[i] = new ColorIndex();
                // Slots 0 and 1 skip the lookup and receive the special colors after the loop.
                if (i <= 1) {
                    continue;
                } else {
                    mCI[i].raw = mRawArray[i];
                    mCI[i].value = mValuesArray[i];
                    mCI[i].color = determineColor(mCI[i].value);
                }
            }
            mCI[0].color = mColorMissing;
            mCI[0].parameterValue = MISSING;
            mCI[1].color = mColorND;
            mCI[1].parameterValue = ND;
        }
        return mCI;
    }

    private int determineColor (float value) {
        int count = mColorEntries.length;
        int color = 0;

        // The first band whose half-open range [from, to) holds the value wins. A value outside
        // every band keeps color 0, which is fully transparent black as an Android color int.
        for (int i=0;i<count;i++) {
            if ((value >= mColorEntries[i].fromvalue) && value < (mColorEntries[i].tovalue)) {
                color = interpolateColor(mColorEntries[i], value);
                break;
            }
        }
        return color;
    }

    private int interpolateColor (ColorEntry ce, float value) {
        // Gives the fraction of the way through the band. For example, a band from 10 to 20 with
        // value 15 gives 0.5. A band with from equal to to never matches in determineColor, so
        // range is never zero here.
        float range = ce.tovalue - ce.fromvalue;
        float deltaval = (value - ce.fromvalue) / range;

        float[] hsvfr = new float[3];
        float[] hsvto = new float[3];
        float[] hsvnew = new float[3];

        float fromalpha =  Color.alpha(ce.fromColor);
        float toalpha = Color.alpha(ce.toColor);

        Color.colorToHSV(ce.fromColor,hsvfr);
        Color.colorToHSV(ce.toColor,hsvto);

        // Hue is interpolated the short way around the color wheel; saturation, value and alpha
        // are interpolated linearly.
        float deltah=calculateDeltaH(hsvto[0],hsvfr[0]);
        float deltas = hsvto[1] - hsvfr[1];
        float deltav = hsvto[2] - hsvfr[2];

        float deltaalpha = toalpha - fromalpha;

        hsvnew[0] = (hsvfr[0] + (deltah * deltaval));
        hsvnew[1] = (hsvfr[1] + (deltas * deltaval));
        hsvnew[2] = (hsvfr[2] + (deltav * deltaval));

        int alpha =(int)(fromalpha + (deltaalpha * deltaval));

        // Brings the hue back into the 0 to 360 range after a step across the wrap point.
        if (hsvnew[0] >= 360.0f) {
            hsvnew[0] -= 360.0f;
        }

        if (hsvnew[0] < 0.0f) {
            hsvnew[0] += 360.0f;
        }

        return Color.HSVToColor(alpha, hsvnew);
    }

    /**
     * Picks the signed hue step with the smallest size. For example, start 350 and stop 10 give a
     * direct distance of 340 but 20 via +360, so the delta is +20. Halfway through the band, the
     * hue is 360, which wraps to 0.
     */
    private float calculateDeltaH(float stop, float start) {
        float delta=0;
        float distance = Math.abs(stop-start);
        float plusdist = Math.abs(stop + 360.0f - start);
        float minusdist = Math.abs(stop - 360.0f - start);

        if (plusdist < distance) {
            delta = (stop + 360.0f - start);
        } else if (minusdist < distance) {
            delta = (stop - 360.0f - start);
        } else {
            delta = (stop - start);
        }
        return delta;
    }

}
