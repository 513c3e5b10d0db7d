/*
 * One slot of a built color table: its raw and scaled values, its color, and a special marker.
 */
package com.BradaNex.Radar.ColorTable;

public class ColorIndex  {
    public int index;
    public float raw;
    public float value;
    public int   color;
    public float parameterValue; //Specials
}
