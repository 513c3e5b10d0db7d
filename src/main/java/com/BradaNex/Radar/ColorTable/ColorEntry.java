/*
 * One color-table band: a value range, its start and end colors, and a label.
 */
package com.BradaNex.Radar.ColorTable;

public class ColorEntry {

    public float fromvalue = -9999.0f;
    public float tovalue = -9999.0f;
    public int fromColor = 0;
    public int toColor = 0;
    String label = "";
}
