package com.BradaNex.Radar.Full;

/**
 * Maps the app's internal product codes to the Level III product code of the file they come from.
 */
public class Miscellaneous {

	/**
	 * 940-943 give 94, 990-993 and the storm-relative 560-563 give 99, 300 gives 30, the tilts of
	 * 159/161/163/165/181/182 give their product; any other code is returned unchanged.
	 */
	public int ProductCodeLookup(int internalCode) {
		if (internalCode >= 940 && internalCode <= 943) return 94;
		if (internalCode >= 990 && internalCode <= 993) return 99;
		if (internalCode >= 560 && internalCode <= 563) return 99;
		if (internalCode == 300) return 30;
		if (internalCode >= 1590 && internalCode <= 1593) return 159;
		if (internalCode >= 1610 && internalCode <= 1613) return 161;
		if (internalCode >= 1630 && internalCode <= 1633) return 163;
		if (internalCode >= 1650 && internalCode <= 1653) return 165;
		if (internalCode >= 1810 && internalCode <= 1812) return 181;
		if (internalCode >= 1820 && internalCode <= 1822) return 182;
		return internalCode;
	}
}
