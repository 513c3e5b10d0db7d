/*
 * Integer codes for four radar product types, as mutable static fields.
 */
package com.BradaNex.RadarEngine;

public class RadarProductTypes
{
    public static int SCIT = 1;
    public static int HAIL = 2;
    public static int MESO = 3;
    public static int TVS = 4;
}
