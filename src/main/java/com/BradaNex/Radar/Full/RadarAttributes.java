package com.BradaNex.Radar.Full;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class allows attributes from the control panel to
 * be saved to and read from a file.
 * The data holder class is AttributeList.
 *
 */
public class RadarAttributes {
    final static boolean verbose = false;
    final static String LOG_TAG = RadarAttributes.class.getSimpleName();

    /**
     * Writes the filter attributes of the control panel to a file.
     * Errors are logged and otherwise ignored.
     * @param folder contains the location of the attributes folder
     * @param filename contains the attributes data file
     * @param attributes contains the data itself
     */
    public void writeAttributes(String folder, String filename,  AttributeList attributes) {
        // The folder and filename are joined without a separator, so folder must end with one, as
        // in "tmp/" + "attr.dat".
        String path = folder+filename;

        try {
            // File layout: one byte for the boolean, then a 4-byte big-endian float, 5 bytes in
            // total. readAttributes() reads the same fields in the same order, so the two methods
            // must change together.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
            try {
                out.writeBoolean(attributes.filter);
                out.writeFloat(attributes.filter_level);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            Log.i(LOG_TAG, "File Not Found Attributes");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "I/O Exception Attributes");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Other Exception WRITING attributes" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the data stored contained in the AttributeList class. Used to update
     * the control panel attributes
     * @param folder contains the location of the attributes folder
     * @param filename contains the filename with the attributes data
     * @return an instance of the AttributeList class containing the attributes,
     * or null if the file is missing or could not be read
     */

    public AttributeList readAttributes(String folder, String filename) {
        String path = folder+filename;
        File file = new File(path);
        // A missing file returns null before any stream is opened, so callers must check for null.
        if ( file.exists() == false){
            Log.e(LOG_TAG,"Attribute file did not exist "+folder+filename );
            return null;
        }

        AttributeList list= new AttributeList();
        try {
            // The fields are read in the order writeAttributes() wrote them, boolean first and
            // then float.
            DataInputStream in = new DataInputStream(new FileInputStream(path));
            try {
                list.filter = in.readBoolean();
                list.filter_level = in.readFloat();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            Log.i(LOG_TAG, "File Not Found Attributes " + filename);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "I/O Exception Attributes");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Other Exception READING attributes" + e.toString());
            e.printStackTrace();
        }
        return list;
    }



}
