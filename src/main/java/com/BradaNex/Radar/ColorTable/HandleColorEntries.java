/*
 * Reads a comma-separated color table file and turns it into ColorEntry bands plus fixed colors
 * for no detection, range folded and missing. The constructor lowercases each line and keeps only
 * those whose first field is color, nd, rf or mi, then passes the kept rows to fillColorArray.
 * Each color row gives a start value and an RGB color, optionally a second RGB color and a label.
 * fillColorArray closes each band at the start value of the next color row. If the file does not
 * exist, every color stays 0 and colorEntries stays null.
 */
package com.BradaNex.Radar.ColorTable;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class HandleColorEntries {
    public ColorEntry[] colorEntries;
    private boolean verbose;
    /**
     * Row capacity of the parse buffer, and also the size of the temporary entry array in
     * fillColorArray.
     */
    private int maxStringElements = 265;
    private int maxFields = 10;
    private int elementLength = 0;
    private String LOG_TAG ;
    int colorBelowThreshold = 0;
    int colorMissing = 0;
    public int colorRangeFolded = 0;
    public int colorBackground = 0;

    public HandleColorEntries(String filename) {
        LOG_TAG = HandleColorEntries.class.getSimpleName();
        verbose = false;
        String sCurrentLine = "";

        int index = 0;

        elementLength = 0;

        // Each kept row is replaced by its split result, so maxFields only sets the initial width
        // of unused rows.
        String[][] csvArray= new String[maxStringElements][maxFields];
        BufferedReader colorTableFile = null;

        elementLength = 0;
        String file = filename;

        File ctFile = new File(file);
        if (!ctFile.exists()) {
            System.out.println("File Not Found " + file);
        } else {
            try {
                String sLine;
                colorTableFile = new BufferedReader(new FileReader(file), 8 * 1024);

                index = 0;

                while ((sCurrentLine = colorTableFile.readLine()) != null) {
                    // Lowercasing makes the keyword match case-insensitive, and it also lowercases
                    // any labels.
                    sLine = sCurrentLine.toLowerCase(); // force it to be lowercase
                    String[] fields = sLine.split(",");
                    // Every line with another first field, such as headers or notes, is ignored.
                    if (fields[0].equals("color") || fields[0].equals("nd") || fields[0].equals("rf") || fields[0].equals("mi")) {
                        if (verbose)System.out.println("" + "LINE>" + sLine);
                        csvArray[index] = fields;
                        elementLength++;
                        index++;
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (colorTableFile != null)
                        colorTableFile.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

            // The return value is discarded; fillColorArray stores its result in colorEntries
            // itself.
            fillColorArray(csvArray);
        }
    }

    private ColorEntry[] fillColorArray(String[][] readArray) {
        int[] intentityVector = new int[maxStringElements];
        ColorEntry[] tempColorEntries = new ColorEntry[maxStringElements];

        int entrynumber=0;
        short red,green,blue;
        short alpha = 255; // No support for transparency yet
        for (int j=0;j<elementLength;j++) {
            // Only the first two characters of the keyword are compared. An nd row sets both the
            // background and the below-threshold color from fields 1 to 3.
            if (readArray[j][0].substring(0,2).toLowerCase().equals("nd")) {
                red = Short.parseShort(readArray[j][1].trim());
                green = Short.parseShort(readArray[j][2].trim());
                blue = Short.parseShort(readArray[j][3].trim());
                colorBackground = Color.argb(alpha,red,green,blue);
                colorBelowThreshold = colorBackground;
                if (verbose) System.out.println("***No Detection "+red+"/"+green+"/"+blue+"  (int)"+colorBackground);
            } else if (readArray[j][0].substring(0,2).toLowerCase().equals("rf")) {
                red = Short.parseShort(readArray[j][1].trim());
                green = Short.parseShort(readArray[j][2].trim());
                blue = Short.parseShort(readArray[j][3].trim());
                colorRangeFolded = Color.argb(alpha,red,green,blue);
                if (verbose) System.out.println("***Range Folded "+red+"/"+green+"/"+blue+"  (int)"+colorBackground);
            } else if (readArray[j][0].substring(0,2).toLowerCase().equals("mi")) {
                red = Short.parseShort(readArray[j][1].trim());
                green = Short.parseShort(readArray[j][2].trim());
                blue = Short.parseShort(readArray[j][3].trim());
                colorMissing = Color.argb(alpha,red,green,blue);
                if (verbose) System.out.println("***Missing "+red+"/"+green+"/"+blue+"  (int)"+colorMissing);
            } else if (readArray[j][0].toLowerCase().equals("color")) {
                if ((readArray[j][0] != null) && (readArray[j][1] != null)&& (readArray[j][2] != null)&& (readArray[j][3] != null)) {
                    tempColorEntries[entrynumber] = new ColorEntry();
                    red = Short.parseShort(readArray[j][2].trim());
                    green = Short.parseShort(readArray[j][3].trim());
                    blue = Short.parseShort(readArray[j][4].trim());

                    tempColorEntries[entrynumber].fromvalue = Float.parseFloat(readArray[j][1].trim());
                    tempColorEntries[entrynumber].fromColor = Color.argb(alpha,red,green,blue);

                    // With fewer than eight fields, the end color repeats the start color, so the
                    // band is a single solid color.
                    if (readArray[j].length >= 8) {
                        red = Short.parseShort(readArray[j][5].trim());
                        green = Short.parseShort(readArray[j][6].trim());
                        blue = Short.parseShort(readArray[j][7].trim());
                        tempColorEntries[entrynumber].toColor = Color.argb(alpha,red,green,blue);
                    } else {
                        tempColorEntries[entrynumber].toColor = Color.argb(alpha,red,green,blue);
                    }

                    // A label is taken only when the row has exactly nine fields.
                    if (readArray[j].length == 9) {
                        tempColorEntries[entrynumber].label = readArray[j][8];
                    }
                } else  {
                    continue;
                }
                entrynumber++;
           }
        }

        // Refill Array reparse to retain the order
        colorEntries = new ColorEntry[entrynumber];

        for (int i=0;i<entrynumber;i++) {
            colorEntries[i] = tempColorEntries[i];

            // Each band ends where the next color row starts. Rows at 5, 10 and 20 give [5,10) and
            // [10,20). The row at 20 keeps tovalue -9999 and so matches no value; it only ends the
            // band before it.
            if (tempColorEntries[i+1] != null) {
                if (tempColorEntries[i+1].fromvalue != -9999.0f) {
                    colorEntries[i].tovalue = tempColorEntries[i+1].fromvalue;
                    colorEntries[i].fromColor = tempColorEntries[i].fromColor;
                    colorEntries[i].toColor = tempColorEntries[i].toColor;
                } else {
                    colorEntries[i].tovalue = colorEntries[i].fromvalue;
                    colorEntries[i].fromColor = tempColorEntries[i].fromColor;
                    colorEntries[i].toColor = tempColorEntries[i].toColor;
                }

                if (colorEntries[i].tovalue == -9999.0f){
                    colorEntries[i].tovalue = colorEntries[i].fromvalue;
                }
            }
        }
        return colorEntries;
    }

    /**
     * Returns the same array built by fillColorArray, or null when no file was read.
     */
    public ColorEntry[] getColors() {
        return colorEntries;
    }
}
