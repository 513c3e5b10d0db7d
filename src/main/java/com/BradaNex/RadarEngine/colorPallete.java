/*
 * Builds color lookup tables for radar products and renders a matching color bar and legend as PNG
 * images. initializeColorPal reads attribute settings and picks a palette file by product code. It
 * loads that file's color entries through HandleColorEntries and fills colorpal and indexvalue by
 * interpolating a color in HSV space for each data level. It then draws and saves the bar and
 * legend from those arrays. The public converters valueToIntColor, LegacyToColor and
 * Radial8BitToColor read colorpal, bgcolorpal and rfcolorpal, so they give meaningful colors only
 * after initializeColorPal has run for the same product.
 */
package com.BradaNex.RadarEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.BradaNex.NexradDecode.DecodeL3Header;
import com.BradaNex.Radar.Full.AttributeList;
import com.BradaNex.Radar.ColorTable.ColorEntry;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.DialogLabels;
import com.BradaNex.Radar.ColorTable.HandleColorEntries;
import com.BradaNex.Radar.Full.ProductUnits;
import com.BradaNex.Radar.Full.RadarAttributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * One instance holds the tables for the last product it built. Loading a new product overwrites
 * colorpal slots in place. Only indexvalue is reset first, so colorpal slots the new product does
 * not write keep their earlier colors, or 0 if never written.
 */
public class colorPallete {

    private static final String LOG_TAG = colorPallete.class.getSimpleName();

    /**
     * Fill paint for the ND swatch in the legend. initializeColorPal rebuilds it from bgcolorpal
     * on each palette load.
     */
    private Paint bgcolor;

    /**
     * Background ARGB color from the palette file. It is used for raw level 0, for ND and TH
     * thresholds, for filtered weak levels and as the fallback when no palette range covers a
     * value.
     */
    public int bgcolorpal;
    /**
     * Range-folded ARGB color from the palette file. It is returned for raw 8-bit values 0 and
     * below except zero itself, that is negatives and 1, and for RF thresholds.
     */
    public int rfcolorpal;

    /**
     * The lookups take minimum, maximum, increment and level count from the header, not from these
     * fields; initializeColorPal's error log prints increment and minvalue as they stand.
     */
    public float increment;
    public float minvalue;
    public float maxvalue;
    public float numberOfLevels;

    private int productCode;

    private Paint rfcolor;  //Range Folded Cells
    /**
     * Gates every debug and info log line in this class.
     */
    private boolean verbose = false;

    /**
     * Attribute settings read on each initializeColorPal. The field is null when the read fails,
     * and both filter branches in generateRadial8BitColorLookup check for that before reading
     * filter and filter_level.
     */
    AttributeList list;

    private int multfactor = 255;
    /**
     * Sizes colorpal and indexvalue to slots 0..259. The lookups store data level i at slot i+2
     * (i+1 for product 30), which leaves slot 0 for blank and slot 1 for range folded as read by
     * Radial8BitToColor.
     */
    private short numColors = 260; //0-259
    private short maxStringElements = 260;
    private short maxFields = 25;
    /**
     * ARGB color per slot; every converter and both image builders index into this array.
     */
    public int colorpal[] = new int[numColors];
    /**
     * Data value per slot. -9999 marks a slot never set, -1 marks ND or TH, and -2 marks RF; the
     * legend prints these values as labels.
     */
    public float indexvalue[] = new float[numColors];
    public boolean filter_low_returns = false;
    private Context context=null;
    private int alpha=255;
    /**
     * Display density from the context, used to scale the legend bitmap before saving.
     */
    private float density=1;
    /**
     * initializeColorPal skips all table and image building when this equals the header's product
     * code.
     */
    private int oldpC=0;
    public float elementLength=0;
    public float[]   thresholdvalues = new float[16];

    /**
     * The context must be non-null because its resources are read right away to get the density.
     */
    public colorPallete(Context c) {
        context = c;
        density = context.getResources().getDisplayMetrics().density;

        if (verbose) {
            Log.d(LOG_TAG, "Initialize color Pallete class");
        }
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Entry point for a new product. The order of steps matters: the lookup reads bgcolorpal,
     * rfcolorpal and list, and the bar and legend read colorpal, indexvalue, bgcolor and rfcolor,
     * all set just before.
     */
    public void initializeColorPal(DecodeL3Header header) {
        RadarAttributes reader = new RadarAttributes();
        // Reads attributes.tmp from the app path; the result drives the low-return filter for the
        // 8-bit reflectivity-style products.
        list = reader.readAttributes(Constants.appPath, "attributes.tmp");

        // A null list is only logged; building continues, and the filter branches fall back to no
        // filtering.
        if (list == null) {
            Log.e(LOG_TAG, "READATTRIBUTES RETURNED A NULL!!!!");
        }

        if ((header.pcode != 94) || (header.pcode != 181) || (header.pcode != 186)) {
            filter_low_returns = false;
        }

        // A repeat of the product code last built leaves the tables and images as they are.
        if (oldpC == header.pcode) {
            if (verbose) {
                Log.i(LOG_TAG, "ABORTED COLOR TABLE CREATION");
            }
        } else {
        if (verbose) {Log.d(LOG_TAG, "Color Initialization (" + header.pcode + "): increment=" + header.getIncr() +
                " numLevels=" + header.getNumberOfLevels() +
                " minvalue=" + header.getMinLevel() +
                " maxvalue=" + header.getMaxLevel());}

        // Internal product codes 560 to 563 take precedence over the product code when choosing
        // the palette file.
        String filename = determineFileNeeded(Constants.appPath, header.pcode, header.internalProductCode);

            if (filename == null) {
                Log.e(LOG_TAG, "Color Initialization error i=" + increment + " numColors=" + numColors +
                        " minvalue=" + minvalue + " " + filename + " file " + filename);
            } else {
                if (verbose) {
                    Log.i(LOG_TAG, "Color tablet file " + filename);
                }

                // The palette's background and range-folded colors must be stored before
                // calculateColorLookup, because the lookups copy bgcolorpal and rfcolorpal into
                // slots.
                HandleColorEntries hce = new HandleColorEntries(filename);
                ColorEntry[] entries = hce.getColors();
                bgcolorpal = hce.colorBackground;
                rfcolorpal = hce.colorRangeFolded;
                bgcolor = null;
                // New paints are built each load so the legend swatches match this palette's
                // colors.
                bgcolor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                bgcolor.setTextSize(20f);
                bgcolor.setAntiAlias(true);
                bgcolor.setColor(bgcolorpal);
                bgcolor.setFakeBoldText(true);
                rfcolor = null;
                rfcolor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
                rfcolor.setTextSize(20f);
                rfcolor.setAntiAlias(true);
                rfcolor.setColor(rfcolorpal);
                rfcolor.setFakeBoldText(true);


                // colorpal and indexvalue must be filled before makeColorBar and makeColorLegend,
                // which read both arrays.
                calculateColorLookup(entries, header.getMinLevel(), header.getMaxLevel(),
                        header.getIncr(), header.getNumberOfLevels(), filter_low_returns,header);
                // The timing covers only bar and legend creation and is logged only in verbose
                // mode.
                long start = System.currentTimeMillis();
                makeColorBar(header);
                makeColorLegend(header);
                if (verbose) {
                    Log.d(LOG_TAG, "Color legend completion time " + (System.currentTimeMillis() - start) + " ms");
                }
            }
        }
    }

    /**
     * Resets all 260 indexvalue slots to the -9999 sentinel, which CorrectOddLabels turns into an
     * empty label. colorpal is not reset here.
     */
    private void SetIndexValues() {
        for (int i=0;i<indexvalue.length;i++) {
            indexvalue[i]=-9999.0f;
        }
    }

    /**
     * Fills one colorpal and indexvalue slot per data level. The header's product type picks
     * between threshold-string lookups (types 1 and 3) and computed 8-bit lookups (type 2). Any
     * other type only logs an error per level.
     */
    private void calculateColorLookup(ColorEntry[] c, float minvalue, float maxvalue, float increment, int numberOfLevels, boolean filterReturns, DecodeL3Header header) {

        if (verbose) {
            Log.d(LOG_TAG, "calculateColorLookup "+header.pcode);
        }

        SetIndexValues();
        float range = maxvalue - minvalue;

        Bundle b;

        float f = range / numberOfLevels;

        // Level i lands in slot i+2, or i+1 for product 30. For 16 levels of a type 1 product,
        // levels 0..15 fill slots 2..17. For product 30 they fill slots 1..16, matching the
        // offsets LegacyToColor reads. For types 1 and 3, numberOfLevels must not exceed the
        // length of dataThresholdString.
        for (int i = 0; i < numberOfLevels; i++) {
            switch (header.ProductType()) {
                case 1:
                    if (header.pcode==30) {
                        b = generateRadialColorLookup(c, i, header);
                        colorpal[i + 1] = b.getInt("COLOR");
                        indexvalue[i + 1] = b.getFloat("VALUE");
                    } else {
                        b = generateRadialColorLookup(c, i, header);
                        colorpal[i + 2] = b.getInt("COLOR");
                        indexvalue[i + 2] = b.getFloat("VALUE");
                    }
                    break;
                case 2:
                    b = generateRadial8BitColorLookup(c, i, header);
                    colorpal[i + 2] = b.getInt("COLOR");
                    // roundVariable(a, b) rounds to the nearest 1/b. With 0.05 a VIL value of 37
                    // becomes round(1.85)=2, then 2/0.05=40, so labels snap to multiples of 20.
                    // For 161 the factor 100 keeps two decimals: 0.9734 becomes 0.97.
                    if (header.pcode == 134) {
                        indexvalue[i + 2] = (float)roundVariable(b.getFloat("VALUE"),0.05);
                    } else if (header.pcode == 161) {
                        indexvalue[i + 2] = (float)roundVariable(b.getFloat("VALUE"),100);
                    } else {
                        indexvalue[i + 2] = b.getFloat("VALUE");
                    }
                    break;
                case 3:
                    b = generateRadialColorLookup(c,i, header);
                    colorpal[i + 2] = b.getInt("COLOR");
                    indexvalue[i + 2] = b.getFloat("VALUE");
                    break;
                default:
                    Log.e(LOG_TAG, "Undefined Pallete Type "+header.ProductType());
                    break;
            }
        }
    }

    /**
     * Converts an 8-bit level index to a physical value per product, then colors it from the
     * palette entry whose [fromvalue, tovalue) range holds that value. The result comes back in a
     * Bundle under COLOR and VALUE. When no range holds the value the color stays bgcolorpal.
     * Because no loop breaks, the last matching entry wins if ranges overlap.
     */
    private Bundle generateRadial8BitColorLookup(ColorEntry[] c, int index, DecodeL3Header header) {
        Bundle bun = new Bundle();
        int  color=bgcolorpal;
        float value=0;
        float min;
        float incr;

        // Codes 56, 94, 99, 182, 181 and 186 use min plus index times increment. Code 134 uses the
        // VIL decode, codes 159, 161 and 163 use the dual-pol scale and offset, and codes 135 and
        // 165 use the raw index itself.
        switch(header.pcode) {
            case 56: //SRM
                min = header.getMinLevel();
                incr = header.getIncr();
                // With a minimum of -32 and an increment of 0.5, index 10 gives -32 + 5 = -27.
                value = min + (index * incr);

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 94:   //Reflectivity TABLETS
                min = header.getMinLevel();
                incr = header.getIncr();
                value = min + (index * incr);

                if (verbose) {
                    Log.d(LOG_TAG,"value "+min+" Increment "+incr+" value"+value);
                }

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {

                        // With filtering on, levels below filter_level take the background color
                        // so weak returns disappear. This path reads list when readAttributes
                        // returned one, and does not filter otherwise.
                        if (list != null && list.filter) {
                            if (value>=list.filter_level) {
                                color = (int) interpolateColor(c[i], value);
                            } else {
                                color=bgcolorpal;
                            }
                        } else { color = (int) interpolateColor(c[i], value);}
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color (" + value + ")for " + index + " with " + value + " is R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 99: //Velocity Tablets
                min = header.getMinLevel();
                incr = header.getIncr();
                value = min + (index * incr);

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 134: //VIL
                // The index is decoded as a raw byte through the linear or logarithmic VIL
                // formula.
                value = convertDvil(header,(short)index);

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 135: //EET
                // The raw index is the value, so this palette's ranges are expressed in level
                // units.
                value=index;
                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 159: //Diff Ref
                // The index is treated as a raw byte and mapped through (raw - dpOFFSET) /
                // dpSCALE.
                value = convertDualPol(header,(short)index);
                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 161: //Correlation Coefficient
                value = convertDualPol(header,(short)index);

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {

                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 163: //Diff Phase
                value = convertDualPol(header,(short)index);
                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 165:  //Hydrometeor Classification Code
                // The raw index is the value, so the class palette ranges are in level units.
                value = index;

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {

                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 182:
                min = header.getMinLevel();
                incr = header.getIncr();
                value = min + (index * incr);

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {
                        color = (int) interpolateColor(c[i], value);
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color index:" + index + " value:" + value + " > R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            case 181:
            case 186:
                min = header.getMinLevel();
                incr = header.getIncr();
                value = min + (index * incr);

                if (verbose) {
                    Log.d(LOG_TAG,"value "+min+" Increment "+incr+" value"+value);
                }

                for (int i = 0; i < c.length; i++) {
                    if (value >= c[i].fromvalue && value < c[i].tovalue) {

                        // Same weak-return filter as code 94: with filtering on, values below
                        // filter_level take bgcolorpal.
                        if (list != null && list.filter) {
                            if (value>=list.filter_level) {
                                color = (int) interpolateColor(c[i], value);
                            } else {
                                color=bgcolorpal;
                            }
                        } else { color = (int) interpolateColor(c[i], value);}
                        if (verbose) {
                            Log.d(LOG_TAG, "Interpolated color (" + value + ")for " + index + " with " + value + " is R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                        }
                    }
                }
                break;
            // Unhandled codes return bgcolorpal with value 0, so their slots look like background.
            default:
                Log.d(LOG_TAG, "Unhandled 8 bit color tablet lookup");
                break;
        }
        // These keys must match the names calculateColorLookup reads.
        bun.putInt("COLOR",color);
        bun.putFloat("VALUE",value);
        return bun;
    }

    /**
     * Colors one level from the header's threshold string at that index. ND and TH give background
     * with value -1, and RF gives range folded with value -2. Strings containing > or < give white
     * with the header's fixed threshold value. Any other string is parsed as a number and colored
     * from the palette. The index must be within dataThresholdString.
     */
    private Bundle generateRadialColorLookup(ColorEntry[] c, int index, DecodeL3Header header) {
        // White is the result for open-ended > and < thresholds and for parsed values no palette
        // range covers.
        int  color=Color.WHITE;
        if (verbose) {Log.d(LOG_TAG, "Processing index "+index+" Entry "+header.dataThresholdString[index]);}
        Bundle b;
        if (header.dataThresholdString[index].equals("ND")) {
            b = new Bundle();
            b.putInt("COLOR", bgcolorpal);
            b.putFloat("VALUE", -1);
        } else if (header.dataThresholdString[index].equals("TH")) {
            b = new Bundle();
            b.putInt("COLOR", bgcolorpal);
            b.putFloat("VALUE", -1);
        } else if (header.dataThresholdString[index].equals("RF")) {
            b = new Bundle();
            b.putInt("COLOR", rfcolorpal);
            b.putFloat("VALUE", -2);
        } else if (header.dataThresholdString[index].contains(">")) {
            b = new Bundle();
            b.putInt("COLOR", color);
            b.putFloat("VALUE", header.dataThresholdValueFixed[index]);
        } else if (header.dataThresholdString[index].contains("<")) {
            b = new Bundle();
            b.putInt("COLOR", color);
            b.putFloat("VALUE", header.dataThresholdValueFixed[index]);
        } else {
            // The string is trimmed before parsing. Text that is not a number throws
            // NumberFormatException, which propagates out of initializeColorPal.
            float value = Float.parseFloat(header.dataThresholdString[index].trim());
            for (int i = 0; i < c.length; i++) {
                if (value >= c[i].fromvalue && value < c[i].tovalue) {
                    color = (int) interpolateColor(c[i], value);
                    if (verbose) {
                        Log.d(LOG_TAG, "Interpolated color for " + index + " with " + value + " is R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
                    }
                }
            }
            b = new Bundle();
            b.putInt("COLOR", color);
            b.putFloat("VALUE", value);
        }
        return b;
    }

    /**
     * Blends the entry's fromColor toward toColor in HSV, in proportion to where value sits in the
     * entry's range. Callers pass only values with fromvalue <= value < tovalue, which makes the
     * range positive. For a range of 10 to 20 and a value of 15 the fraction is 0.5.
     * Color.HSVToColor with an array returns a fully opaque color.
     */
    private int interpolateColor(ColorEntry entry, float value) {

        float deltah;
        float deltas;
        float deltav;

        float range = entry.tovalue - entry.fromvalue;
        float deltaval = (value - entry.fromvalue) / range;

        float[] hsvfr=new float[3];
        float[] hsvto=new float[3];
        float[] hsvnew=new float[3];

        Color.colorToHSV(entry.fromColor,hsvfr);
        Color.colorToHSV(entry.toColor,hsvto);

        // Hue is taken the short way round the circle so that red-to-red blends do not sweep
        // through every hue.
        deltah = calculateDeltaH(hsvto[0],hsvfr[0]);
        deltas= hsvto[1] - hsvfr[1];
        deltav=hsvto[2] - hsvfr[2];

        hsvnew[0]=hsvfr[0] + (deltah*deltaval);
        hsvnew[1]=hsvfr[1] + (deltas*deltaval);
        hsvnew[2]=hsvfr[2] + (deltav*deltaval);

        // Puts the hue back into 0..360 after a step across 0. From 350 with a delta of +20 and a
        // fraction of 0.5, the hue reaches 360 and becomes 0.
        if (hsvnew[0]>=360) hsvnew[0]-=360;
        if (hsvnew[0]<0)    hsvnew[0]+=360;

        return Color.HSVToColor(hsvnew);
    }

    /**
     * Returns the signed hue change with the smallest magnitude among stop - start and the same
     * with stop shifted by ±360. From 350 to 10 the direct distance is 340 but stop+360 gives +20.
     * From 10 to 350 stop-360 gives -20. A tie at 180 keeps the direct difference.
     */
    private float calculateDeltaH(float stop,float start) {
        float distance = Math.abs(stop - start);
        float plusdist  = Math.abs((stop+360)-start);
        float minusdist = Math.abs((stop-360)-start);

        float delta=0;

        if (plusdist<distance) {
            delta=(stop+360)-start;
        } else if (minusdist<distance){
            delta=(stop-360)-start;
        } else {
            delta=stop-start;
        }

        return delta;
    }

    /**
     * Maps a product to a palette file under pathname/pal. Several codes share a file: 94, 181 and
     * 186 use z.pal, and 99 and 182 use v.pal. An unknown code logs an error and falls back to the
     * z palette. Every branch returns a path.
     */
    private String determineFileNeeded(String pathname, int productCode, int internalProductCode) {
        String filepath;

        if ((internalProductCode >= 560) && (internalProductCode <= 563)) {
            filepath = pathname + "pal/srm.pal";
        } else {
            switch (productCode) {
                case 30:
                    filepath = pathname + "pal/w.pal";
                    break;
                case 37:
                    filepath = pathname + "pal/cr.pal";
                    break;
                case 56:
                    filepath = pathname + "pal/srm.pal";
                    break;
                case 90:
                    filepath = pathname + "pal/lrm.pal";
                    break;
                case 94:
                    filepath = pathname + "pal/z.pal";
                    break;
                case 99:
                    filepath = pathname + "pal/v.pal";
                    break;
                case 134:
                    filepath = pathname + "pal/vil.pal";
                    break;
                case 135:
                    filepath = pathname + "pal/eet.pal";
                    break;
                case 159:
                    filepath = pathname + "pal/zdr.pal";
                    break;
                case 161:
                    filepath = pathname + "pal/cc.pal";
                    break;
                case 163:
                    filepath = pathname + "pal/kdp.pal";
                    break;
                case 165:
                    filepath = pathname + "pal/hc2.pal";
                    break;
                case 181:
                    filepath = pathname + "pal/z.pal";
                    break;
                case 182:
                    filepath = pathname + "pal/v.pal";
                    break;
                case 186:
                    filepath = pathname + "pal/z.pal";
                    break;
                case 78:
                    filepath = pathname + "pal/ohp.pal";
                    break;
                case 79:
                    filepath = pathname + "pal/thp.pal";
                    break;
                case 80:
                    filepath = pathname + "pal/stp.pal";
                    break;
                default:
                    Log.e(LOG_TAG, "Product type unknown (" + productCode + ")");
                    filepath = pathname + "/pal/z.pal";
                    break;
            }
            if (verbose) {
                Log.d(LOG_TAG, "Color tablet for PC "+productCode+" File:"+filepath);
            }
        }
        return filepath;
    }

    /**
     * Values above 255 clamp to 255 and zero gives background. Other values index colorpal
     * directly with no level offset, so the value must not be negative.
     */
    public int valueToIntColor(int value) {
        if (value>255) {
            value=255;
        }
        if (value==0) {
            return bgcolorpal;
        } else {
            return colorpal[value];
        }
    }

    /**
     * The byte indexes dataThresholdString directly, so it must be 0..15. A byte above 127 is
     * negative in Java. Data levels are read from slot value+2 (value+1 for product 30).
     */
    public int LegacyToColor(DecodeL3Header header, byte value) {
            int result;
            if (header.dataThresholdString[value].equals("ND")) {
                result = bgcolorpal;
            } else if (header.dataThresholdString[value].equals("RF")) {
                result = rfcolorpal;
            } else if (header.dataThresholdString[value].equals("TH")) {
                result =  bgcolorpal;
            } else {
                // These offsets mirror calculateColorLookup. Threshold index 5 reads slot 6 for
                // product 30 and slot 7 for the others.
                result = colorpal[header.pcode == 30 ? value + 1 : value + 2];
            }

        return result;
    }

    /**
     * Maps a raw 8-bit value to a color. Negatives are logged and shown as range folded, 0 is
     * background and 1 is range folded. Otherwise value v reads slot v, which calculateColorLookup
     * filled from level v-2.
     */
    public int Radial8BitToColor(DecodeL3Header header, int value) {
        int c;
        if (value<0) {
            Log.d(LOG_TAG,"VALUE ERROR "+value);
            c=rfcolorpal;
        } else if (value==0) {                                 //BLANK
            c=bgcolorpal;
        } else if (value==1) {                                 //RF
            c=rfcolorpal;
        } else {

            switch(header.pcode) {
                case 135:
                    // For code 135, values above 130 drop 128 before masking with the header's
                    // eetdatamask. A value of 200 becomes 72, then 72 & eetdatamask.
                    if (value>130) {
                        value-=128;
                    }
                    value&=header.eetdatamask;
                    break;
                case 165:
                    // Code 165 reads ten slots higher than the raw value.
                    value+=10;
                    break;
                default:
                    break;
            }
            c = colorpal[value];
        }
        return c;
    }
    /**
     * Draws a 256 by 2 bitmap. Row 0 holds the color for each pixel, and row 1 repeats it with
     * tick marks where elementCheck reports a level. The bitmap is saved under the app path's
     * colorbar directory, and building is skipped when a file already exists at the checked path.
     */
    private void makeColorBar(DecodeL3Header header) {
        String filename = String.format(Locale.US,"/scale%d.dat", header.pcode);

        File fcheck = new File(filename);
        if (!fcheck.exists()) {
            int height = 2;
            int width = 256;
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setDensity(Bitmap.DENSITY_NONE);
            bmp.eraseColor(Color.argb(255, 0, 0, 0));

            ProductUnits pu = new ProductUnits();
            // mux and offset convert a pixel to a slot: idx = (x + offset + correction) / mux,
            // truncated. With mux 16, offset 0 and correction 16, pixel 40 gives 56/16 = 3.
            short mux = pu.mux(header.pcode);
            // Only the magnitude is used for the start pixel. The sign is checked again below, and
            // a negative offset draws row 1 without ticks.
            short offset = (short) Math.abs(pu.offset(header.pcode));
            int correction = 0;
            // Pixels left of offset are never set and stay black from eraseColor.
            for (int x = offset; x < width; x++) {
                // For these threshold-table products the correction of one mux shifts every pixel
                // up one slot. That skips slot 0, the background slot.
                if ((header.pcode == 56) || (header.pcode == 30) || (header.pcode == 90) || (header.pcode == 37) || (header.pcode == 78) || (header.pcode == 79) || (header.pcode==80) || (header.pcode == 181)) {
                    correction = mux;
                }
                short idx = (short) ((float) (x + offset + correction) / mux);

                if (verbose) {
                    Log.d(LOG_TAG, "X=" + x + " and color=" + colorpal[x]);
                }

                bmp.setPixel(x, 0, colorpal[idx]);
                if (pu.offset(header.pcode) < 0) {
                    bmp.setPixel(x, 1, colorpal[idx]);
                } else {
                    // A return of 1 draws a black tick and 2 draws a white tick at the zero level.
                    // Any other result keeps the color.
                    int elcheck = elementCheck(x, mux, header);
                    if (elcheck == 1) {
                        bmp.setPixel(x, 1, Color.BLACK);
                    } else if (elcheck ==2) {
                        bmp.setPixel(x,1,Color.WHITE);
                    } else {
                        bmp.setPixel(x, 1, colorpal[idx]);
                    }
                }

                // Colors with alpha under 200 show as black in both rows. Interpolated colors are
                // opaque, but slots never written hold 0, which is fully transparent, so those
                // gaps come out black too.
                if (Color.alpha(colorpal[idx]) < 200) {
                    bmp.setPixel(x, 0, Color.BLACK);
                    bmp.setPixel(x, 1, Color.BLACK);
                }
            }
            SavePNG(bmp, Constants.appPath + "colorbar", filename);
            // The bitmap is released after saving and must not be drawn again.
            bmp.recycle();
        }
    }

    /**
     * Returns 1 when pixel x sits on a tick level, 2 when that level is zero and 0 otherwise. The
     * test uses the pixel-to-value mapping of the product's family. The level list is rebuilt on
     * every call, once per pixel.
     */
    private short elementCheck(int x, float mux, DecodeL3Header header) {
        double levels[]= productLineLookup(header);

        for (int i = 0; i < levels.length; i++) {
            if ((header.pcode == 94) || (header.pcode==99) || (header.pcode==99) || (header.pcode==182) || (header.pcode==186)) {
                // Linear products: a level's pixel is (level - min) / increment, truncated. With
                // min -32 and increment 0.5, level 10 maps to (42)/0.5 = 84.
                if ((int) ((levels[i] - header.getMinLevel()) / header.getIncr()) == x) {
                    if (levels[i]==0) {
                        return 2;
                    }
                    return 1;
                }
            } else if ((header.pcode == 56) || (header.pcode == 30) || (header.pcode == 90) || (header.pcode == 37) || (header.pcode == 78) || (header.pcode == 79) || (header.pcode==80) || (header.pcode==181)) {
                // Threshold products: pixel x belongs to threshold slot x/mux - 1. A tick is
                // placed only at the first pixel of that band, where x % mux is 0. With mux 16, x
                // = 48 checks slot 2.
                int value = (int) (x / mux);
                value--;

                // Slots outside the table or marked -9999 give no tick.
                if (value >= header.dataThresholdValueFixed.length) {
                    return 0;
                } else if ((value < 0) || ((value >= header.dataThresholdValueFixed.length))) {
                    return 0;
                } else if (header.dataThresholdValueFixed[value] == -9999) {
                    return 0;
                } else if (((int) (header.dataThresholdValueFixed[value] * 100) == levels[i] * 100) && ((x % mux) == 0)) {
                    if (levels[i]==0) {
                        return 2;
                    }
                    return 1;
                }
            } else if ((header.pcode == 159) || (header.pcode == 163)) {
                // Inverts the dual-pol decode: pixel x stands for (x - dpOFFSET) / dpSCALE. The
                // tick is placed where the value truncated to hundredths equals the level.
                float val = (x - header.dpOFFSET) / header.dpSCALE;
                if (((int) (100 * val)) == (levels[i] * 100)) {
                    if (levels[i]==0) {
                        return 2;
                    }
                    return 1;
                }
            } else if (header.pcode == 161) {
                float val = (x - header.dpOFFSET) / header.dpSCALE;
                // Compared in steps of 1/500 instead of 1/100, and a zero level still gets a black
                // tick here.
                if (((int) (500 * val)) == (levels[i] * 500)) {
                    return 1;
                }
            } else if (header.pcode == 165) {
                // Pixel divided by mux is compared directly with the level number.
                if ((x / mux) == (levels[i])) {
                    return 1;
                }
            } else if (header.pcode == 134) {
                // revertDvil turns the level into its raw byte, which is the pixel for this
                // product.
                if ((int)revertDvil(header,((float)levels[i])) == x) {
                    if (levels[i]==0) {
                        return 2;
                    }
                    return 1;
                }
            } else if (header.pcode==135) {
                // Compares the level scaled by eetdatascale and shifted by eetdataoffset with the
                // pixel's band, offset by mux and 1.
                if ((int) ((float) levels[i] / header.eetdatascale) - header.eetdataoffset == (x/mux)-(mux)-1.0f) {
                    if (levels[i]==0) {
                        return 2;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Lists the values that get ticks and labels for each product. Threshold-table products take
     * the header's fixed thresholds at slots 1 to 15 (code 56 also includes slot 0), so
     * dataThresholdValueFixed must hold at least 16 entries for them. Other products use fixed
     * value lists, and unknown codes get just zero.
     */
    private double[] productLineLookup(DecodeL3Header header) {
        double[] nothing;
        switch (header.pcode) {
            case 30:
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 37: //CR
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 56:
                nothing = new double[]{
                        header.dataThresholdValueFixed[0],
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 78: //OHP
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 79: //THP
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 80: //STP
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 90: //LR
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 94:
                nothing = new double[]{-30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0};
                break;
            case 99: //Velocity Tablets
                nothing = new double[]{-120.0, -110.0, -100.0, -90.0, -80.0, -70.0, -60.0, -50.0, -40.0, -30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0, 110.0, 120.0};
                break;
            case 134:
                nothing = new double[]{0, 20, 40, 60, 80};
                break;
            case 135:
                nothing = new double[]{0, 10, 20, 30, 40, 50, 60, 70};
                break;
            case 159: //Diff Ref
                nothing = new double[]{-8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8};
                break;
            case 161: //Correlation Coefficient
                nothing = new double[]{.2, .3, .4, .5, .6, .7, .8, .9, 1.0};
                break;
            case 163: //Diff Phase
                nothing = new double[]{-2,-1,0,1,2,3,4,5,6,7,8,9,10};
                break;
            case 165: //Hydrometeor Classification Code
                nothing = new double[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
                break;
            case 181:
                nothing = new double[]{
                        header.dataThresholdValueFixed[1],
                        header.dataThresholdValueFixed[2],
                        header.dataThresholdValueFixed[3],
                        header.dataThresholdValueFixed[4],
                        header.dataThresholdValueFixed[5],
                        header.dataThresholdValueFixed[6],
                        header.dataThresholdValueFixed[7],
                        header.dataThresholdValueFixed[8],
                        header.dataThresholdValueFixed[9],
                        header.dataThresholdValueFixed[10],
                        header.dataThresholdValueFixed[11],
                        header.dataThresholdValueFixed[12],
                        header.dataThresholdValueFixed[13],
                        header.dataThresholdValueFixed[14],
                        header.dataThresholdValueFixed[15]};
                break;
            case 182:
                nothing = new double[]{-120.0, -110.0, -100.0, -90.0, -80.0, -70.0, -60.0, -50.0, -40.0, -30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0, 110.0, 120.0};
                break;
            case 186:
                nothing = new double[]{-30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0};
                break;
            default:
                nothing = new double[]{0.0};
                break;
        }
        return nothing;
    }

    /**
     * Draws a legend bitmap. The top holds a title, units, VCP, an optional elevation, and ND and
     * RF swatches. A vertical color bar with alternating tick labels sits along the left edge. The
     * bitmap is scaled by display density and saved beside the color bar. It is skipped when a
     * file already exists at the checked path.
     */
    private void makeColorLegend(DecodeL3Header header) {
        String filename = String.format(Locale.US, "/legend%d.dat", header.pcode);
        File fcheck = new File(filename);
        if (!fcheck.exists()) {
            int h = 255;
            // The width comes from the height: (int)(255/1.5 + 20) = 190. The bitmap height is 255
            // + 20 = 275.
            int w = (int) ((h / 1.5f) + 20);
            int padding = 10;

            int width = 10;
            int height = h + (2 * padding);

            // Tick marks start just right of the color bar; every other label is indented
            int lineStart = padding + width + 2;
            int lineEnd = lineStart + 5;
            int textStart = lineEnd + 5;
            int indent = 20;
            int hcoffset = 0;
            boolean indentflag = false;

            Bitmap bmp = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
            ProductUnits pu = new ProductUnits();
            short offset = (short) Math.abs(pu.offset(header.pcode));
            short mux = pu.mux(header.pcode);

            if (bmp == null) {
                Log.e(LOG_TAG, "Error creating legend bitmap");
            } else {
                bmp.setDensity(Bitmap.DENSITY_NONE);
                bmp.eraseColor(Color.DKGRAY);
                Canvas canvas = new Canvas(bmp);

                    DialogLabels lab = new DialogLabels();

                    int deltaLabel = 20;
                    int ylocation = deltaLabel;

                    canvas.drawText("Legend", (int) (w / 2f), deltaLabel, lab.title);

                    canvas.drawText("Units:", (int) (w / 2f), ylocation + deltaLabel, lab.unit);
                    String unitstring = pu.Units(header.pcode);
                    canvas.drawText(unitstring, (int) (w / 2f) + 50, ylocation + deltaLabel, lab.unitBold);

                    ylocation += deltaLabel;

                    canvas.drawText("VCP:", (int) (w / 2f), ylocation + deltaLabel, lab.values);
                    String scratchpad = String.format(Locale.US, "%d", header.vcp);
                    canvas.drawText(scratchpad, (int) (w / 2f) + 50, ylocation + deltaLabel, lab.valuesBold);

                    // The elevation row is drawn only for elevations above -10. Skipping it moves
                    // the ND and RF rows up one line.
                    if (header.getElevation() > -10) {
                        ylocation += deltaLabel;
                        canvas.drawText("Elev:", (int) (w / 2f), ylocation + deltaLabel, lab.values);
                        scratchpad = String.format(Locale.US, "%.1f", header.getElevation());
                        canvas.drawText(scratchpad, (int) (w / 2f) + 50, ylocation + deltaLabel, lab.valuesBold);
                    }
                    ylocation += deltaLabel;
                    canvas.drawText("ND", (int) (w / 2f) + 50, ylocation + deltaLabel, lab.valuesBold);
                    canvas.drawRect((int) (w / 2f), ylocation + deltaLabel - 13, (w / 2) + 20, ylocation + deltaLabel + 2, bgcolor);

                    // The RF row and swatch are omitted for these product codes; all others show
                    // it below ND.
                    if ((header.pcode != 94) && (header.pcode != 37) && (header.pcode != 90) && (header.pcode != 181) && (header.pcode != 186) && (header.pcode != 134) && (header.pcode != 135) && (header.pcode != 78) && (header.pcode != 79) && (header.pcode != 80)) {
                        ylocation += deltaLabel;
                        canvas.drawText("RF", (int) (w / 2f) + 50, ylocation + deltaLabel, lab.valuesBold);
                        canvas.drawRect((int) (w / 2f), ylocation + deltaLabel - 13, (w / 2) + 20, ylocation + deltaLabel + 2, rfcolor);
                    }

                    // Each row from offset to 254 is filled with colorpal[(x + 2) / mux] across
                    // the bar's 10-pixel width. With mux 1, row 10 uses slot 12. With mux 16, row
                    // 30 uses slot 2.
                    for (int x = offset; x < h; x++) {

                        for (int c = 0; c < width; c++) {
                            bmp.setPixel(padding + c, x + padding, colorpal[(x + 2) / mux]);
                        }
                        // For code 56, labels of negative thresholds are pushed down by one mux so
                        // they line up with their color band.
                        int srmoffset = 0;

                        if (elementCheck(x, mux, header) > 0) {
                            String valuetext;

                            // The label source depends on the product. Codes 161, 134 and the
                            // general case print indexvalue[x + 2]. Code 135 prints indexvalue[x /
                            // mux], code 165 maps the value through HcLookup, and threshold
                            // products print the fixed threshold for band x/mux - 1 with
                            // product-specific decimals.
                            if (header.pcode == 161) {
                                valuetext = String.format(Locale.US, "%.1f", indexvalue[x + 2]);
                            } else if (header.pcode == 134) {
                                valuetext = String.format(Locale.US, "%.1f", indexvalue[x +2]);
                            } else if (header.pcode == 135) {
                                valuetext = String.format(Locale.US, "%.0f", indexvalue[x/mux]);
                            } else if (header.pcode == 165) {
                                valuetext = pu.HcLookup((int) indexvalue[x + 2]);
                                // hcoffset is declared outside the row loop, so the shift set here
                                // carries over to every later label.
                                hcoffset=x+13;
                            } else if ((header.pcode == 30) || (header.pcode == 37) || (header.pcode == 56) || (header.pcode == 78) || (header.pcode == 79) || (header.pcode==80) || (header.pcode == 90) || (header.pcode == 181)) {

                                // The same band mapping elementCheck uses: with mux 16, row 64
                                // reads threshold slot 3.
                                int value = (int) ((float) x / mux) - 1;

                                if (value < header.dataThresholdValueFixed.length) {
                                    if (value < 0) {
                                        valuetext = "";
                                    } else if (value >= header.dataThresholdValueFixed.length) {
                                        valuetext = "";
                                    } else {
                                        valuetext = String.format(Locale.US, "%.0f", header.dataThresholdValueFixed[value]);
                                        if ((header.pcode==78) || (header.pcode==79)) {
                                            valuetext = String.format(Locale.US, "%.2f", header.dataThresholdValueFixed[value]);
                                        }
                                        if (header.pcode==80) {
                                            valuetext = String.format(Locale.US, "%.1f", header.dataThresholdValueFixed[value]);
                                        }
                                        if (header.pcode==56) {
                                            // A -1 threshold in code 56 prints no label.
                                            if (valuetext.equals("-1")) {
                                                valuetext = "";
                                            }
                                            hcoffset=mux;

                                            if (header.dataThresholdValueFixed[value] < 0) {
                                                srmoffset = mux;
                                            }
                                        } else {
                                            hcoffset=mux;
                                        }
                                    }
                                } else {
                                    // A band past the threshold table shows the placeholder text
                                    // YYY.
                                    valuetext = "YYY";
                                }
                            } else {
                                valuetext = String.format(Locale.US, "%.0f", indexvalue[x + 2]);
                            }
                            // Fixes code 99 labels that land one unit off and blanks -9999
                            // sentinels.
                            valuetext = CorrectOddLabels(header.pcode, valuetext);

                            if (verbose) {
                                Log.d(LOG_TAG, "Valuetext for " + x + "  = " + valuetext + " AKA index " + (float) x / mux +
                                        " mux=" + mux + " index=" + (x % mux));
                            }

                            // Empty labels draw nothing and do not flip the indent, so the
                            // alternation counts only drawn labels.
                            if (!valuetext.equals("")) {

                                // Alternating labels shift right by 20 pixels so neighbors do not
                                // overlap. Code 165 labels are never indented.
                                if ((indentflag) && (header.pcode != 165)) {
                                    canvas.drawLine(lineStart, x + padding+hcoffset+srmoffset, lineEnd + indent, x + padding+hcoffset+srmoffset,lab.values);
                                    canvas.drawText(valuetext, textStart + indent, x + 5 + padding+hcoffset+srmoffset, lab.valuesBold);
                                } else {
                                    canvas.drawLine(lineStart, x + padding+hcoffset+srmoffset, lineEnd, x + padding+hcoffset+srmoffset,lab.values);
                                    canvas.drawText(valuetext, textStart, x + 5 + padding+hcoffset+srmoffset, lab.valuesBold);
                                }

                                if (indentflag==false) {
                                    indentflag=true;
                                } else {
                                    indentflag=false;
                                }
                            }
                        }
                    }
                // With density 2 the saved legend is 380 by 550 pixels. Both bitmaps are recycled
                // after saving.
                Bitmap newbitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * density), (int) (bmp.getHeight() * density), true);
                SavePNG(newbitmap, Constants.appPath + "colorbar", filename);
                newbitmap.recycle();
                bmp.recycle();
            }
        }
    }

    /**
     * For code 99, labels such as -121 or 19 become the nearby round ten. For any product the
     * -9999 sentinel, in either format, becomes empty so no label is drawn.
     */
    private String CorrectOddLabels(int pcode, String valuetext) {
        if (pcode == 99) {
            if (valuetext.equals("-121")) {
                valuetext = "-120";
            }
            if (valuetext.equals("-111")) {
                valuetext = "-110";
            }
            if (valuetext.equals("-71")) {
                valuetext = "-70";
            }
            if (valuetext.equals("-51")) {
                valuetext = "-50";
            }
            if (valuetext.equals("-41")) {
                valuetext = "-40";
            }
            if (valuetext.equals("-11")) {
                valuetext = "-10";
            }
            if (valuetext.equals("19")) {
                valuetext = "20";
            }
            if (valuetext.equals("29")) {
                valuetext = "30";
            }
            if (valuetext.equals("59")) {
                valuetext = "60";
            }
            if (valuetext.equals("89")) {
                valuetext = "90";
            }
            if (valuetext.equals("99")) {
                valuetext = "100";
            }
        }
        if (valuetext.equals("-9999")) {
            valuetext="";
        }
        if (valuetext.equals("-9999.0")) {
            valuetext="";
        }

        return valuetext;
    }

    /**
     * Only the low byte of the value is used. Below vildigitallog the linear decode (raw -
     * villinearoffset) / villinearscale applies. At or above it the result is exp((raw -
     * villogoffset) / villogscale).
     */
    private float convertDvil(DecodeL3Header header, short value) {
        float rawdata = value & 0x00FF;
        float retval=0;

        if (rawdata < header.vildigitallog) {
            retval = (rawdata - header.villinearoffset) / header.villinearscale;
        } else {
            retval = (float) Math.exp((rawdata - header.villogoffset)/header.villogscale);
        }

        return (retval);
    }

    /**
     * The forward form of convertDvil gives a raw byte for a VIL value. The linear result is
     * returned when it is at or below vildigitallog, and the log result otherwise. For a VIL of 0,
     * Math.log gives -Infinity, but the linear branch is returned whenever it passes that test.
     */
    private int revertDvil(DecodeL3Header header, float vil) {
        int linear=(int)(header.villinearscale * vil + header.villinearoffset);
        int log = (int)(header.villogscale * Math.log(vil) + header.villogoffset);

        if (linear<=header.vildigitallog) {
            return linear;
        } else {
            return log;
        }
    }

    /**
     * Masks to 0..255 and applies (raw - dpOFFSET) / dpSCALE. With a raw value of 130, an offset
     * of 128 and a scale of 16, the result is 0.125.
     */
    private float convertDualPol(DecodeL3Header header, short value) {
        int rawdata = (value & 0x00FF);
        return (float) (rawdata-header.dpOFFSET)/header.dpSCALE;
    }

    /**
     * Creates the directory if needed and writes the bitmap as PNG to path + name. The quality
     * argument has no effect for PNG. Exceptions are printed, not rethrown. If the output stream
     * cannot be opened, the rename is skipped and any earlier file stays.
     */
    public void SavePNG(Bitmap bmp, String path, String name) {
        if (verbose) {
            Log.i(LOG_TAG, "Colorbar saved to " + path+name);
        }
        File file = new File(path);

        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            // Written beside the old file and renamed over it, so a reader never sees half a file.
            FileOutputStream fos = new FileOutputStream(path+name+".part");
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new File(path+name+".part").renameTo(new File(path+name));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gives a band width per product code: 8 for codes 30 and 90, 16 for the other listed codes
     * and 256 for any other.
     */
    private int WidthHashTablet(int pcode) {
        int width;
        switch (pcode) {
            case 30:
                width=8;
                break;
            case 56: //SRM
                width=16;
                break;
            case 37: //CR
                width=16;
                break;
            case 90: //LR
                width=8;
                break;
            case 78:
                width=16;
                break;
            case 79:
                width=16;
                break;
            case 80:
                width=16;
                break;
            case 181:
                width=16;
                break;
            default:
                width=256;
                break;
        }
        return width;
    }

    /**
     * Rounds a to the nearest multiple of 1/b. A b of 100 keeps two decimals, and a b of 0.05
     * rounds to a multiple of 20.
     */
    public double roundVariable(double a, double b){
        return (Math.round(a * b) / b);
    }
}
