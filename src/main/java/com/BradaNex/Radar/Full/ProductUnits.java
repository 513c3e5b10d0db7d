/*
 * Maps an integer product code to display details: a unit string, a short factor from mux, a short
 * offset and a float step from Modulo, plus HcLookup, which turns a class value into a text label.
 * Each method is a stateless switch that returns a fixed value, so calls can come in any order on
 * any instance. Codes a method does not list fall to its default: an empty string, 1, 2, 1 and an
 * empty string, in that order.
 */
package com.BradaNex.Radar.Full;

public class ProductUnits {

    public ProductUnits() {
    }


    /**
     * Returns the default units of measure related to the given product code.
     *
     * @param productCode - The product code that the needed unit of measure
     *                      is relevant.
     * @return A short String containing the default unit of measure for the
     * corresponding to the product code.
     */
    public String Units(int productCode) {

        // Several codes share one branch by falling through; for example Units(941) falls to the
        // group that returns "dBZ". Any code not listed, such as 0 or a negative number, returns
        // an empty string, never null.
        switch (productCode) {
            case 99:
            case 560:
            case 990:
            case 991:
            case 992:
            case 993:
            case 1820:
            case 1821:
            case 1822:
                return "KTS";

            case 37:
            case 90:
            case 94:
            case 186:
            case 940:
            case 941:
            case 942:
            case 943:
            case 1810:
            case 1811:
            case 1812:
                return "dBZ";

            case 78:
            case 79:
            case 80:
                return "IN";


            case 134:
                return "Kg/m2";

            case 135:
                return "kft";

            case 159:
            case 1590:
            case 1591:
            case 1592:
            case 1593:
                return "dB";

            case 163:
            case 1630:
            case 1631:
            case 1632:
            case 1633:
                return "deg/km";


            // These codes return "KTS" just like the first group. Java rejects a case label that
            // appears twice in one switch, so each code can sit in only one group.
            case 30:
            case 56:
            case 300:
            case 561:
            case 562:
            case 563:
                return "KTS";

            default:
                return "";

        }

    }

    /**
     * Returns a short factor by code; for example mux(79) gives 14 and mux(165) gives 2, while
     * unlisted codes and 134 both give 1.
     */
    public short mux(int productCode) {
        short mux;

        switch (productCode) {
            case 30:
            case 90:
                mux = 24;
                break;

            case 134:
                mux = 1;
                break;

            case 135:
                mux = 3;
                break;

            case 165:
                mux = 2;
                break;

            case 37:
            case 56:
            case 78:
            case 79:
            case 80:
            case 181:
                mux = 14;
                break;

            default:
                mux = 1;
        }
        return mux;
    }

    /**
     * The zero-offset codes are the same set that mux lists, apart from 165, which gets -2
     * instead; every other code, for example 94, gets 2.
     */
    public short offset(int productCode) {
        short offset;

        switch (productCode) {
            case 134:
            case 135:
            case 78:
            case 79:
            case 80:
            case 30:
            case 56:
            case 181:
            case 90:
            case 37:
                offset = 0;
                break;

            case 165:
                offset = -2;
                break;

            default:
                offset = 2;
                break;
        }
        return offset;
    }

    /*
     * Returns the value increment used for the given product code.
     */

    public float Modulo(int productCode) {
        float modulo;
        // 0.1F cannot be held exactly in a float, so values built by adding it many times drift
        // slightly. Codes 78 to 80 give 1, the same as the default, and 161 and 1610 to 1613 all
        // give 10 across two branches.
        switch (productCode) {
            case 37:
            case 94:
            case 99:
            case 134:
            case 135:
            case 181:
            case 182:
            case 186:
            case 560:
            case 940:
            case 941:
            case 942:
            case 943:
            case 990:
            case 991:
            case 992:
            case 993:
            case 1820:
            case 1821:
            case 1822:
                modulo = .1F;
                break;

            case 78:
            case 79:
            case 80:
                modulo = 1F;
                break;

            case 161:
                modulo = 10F;
                break;
            case 1610:
            case 1611:
            case 1612:
            case 1613:
                modulo = 10F;
                break;
            default:
                modulo = 1;
                break;
        }
        return modulo;

    }

    /**
     * Class values run in steps of 10 from 10 to 120, then 140 and 150. There is no default, so
     * 130, 0 or any value between steps keeps the empty string set at the start.
     */
    public String HcLookup( int value) {
        String descriptor="";

        switch (value) {

            case 10:
                descriptor = "Biological";
                break;
            case 20:
                descriptor = "AP/Clutter";
                break;
            case 30:
                descriptor = "Ice Crystals";
                break;
            case 40:
                descriptor = "Dry Snow";
                break;
            case 50:
                descriptor = "Wet Snow";
                break;
            case 60:
                descriptor = "Lgt/Mdt Rain";
                break;
            case  70:
                descriptor = "Hvy Rain";
                break;
            case 80:
                descriptor = "Big Drops";
                break;
            case 90:
                descriptor = "Graupel";
                break;
            case 100:
                descriptor = "Hail+Rain";
                break;
            case 110:
                descriptor = "Large Hail";
                break;
            case 120:
                descriptor = "Giant Hail";
                break;
            case 140:
                descriptor = "Unknown";
                break;
            case 150:
                descriptor = "Range Folded";
                break;
        }
        return descriptor;
    }


}
