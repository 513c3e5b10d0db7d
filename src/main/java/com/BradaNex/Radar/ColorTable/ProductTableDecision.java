/*
 * Maps a radar type and product code to the path of a color palette file under pathname. Radar
 * types 17, 18 and 19 share one mapping. Internal product codes 560 to 563 take srm.pal first.
 * Otherwise productCode picks the file, and any unlisted code falls back to z.pal. Any other radar
 * type returns null at once, before a path is built.
 */
package com.BradaNex.Radar.ColorTable;

public class ProductTableDecision {
	
	/**
	 * Builds the path by plain concatenation, so pathname must end with a separator: "/data/" with
	 * product 30 gives "/data/pal/w.pal". A null pathname is not rejected, because Java turns it
	 * into the text "null" at the front of the path. Callers must handle a null return for
	 * unsupported radar types.
	 */
	public static String determineFileNeeded(int radarType, String pathname, int productCode, int internalProductCode){
		String filepath = null;
		
		switch (radarType){
		case 17:
			// The internal range check runs before the product switch. So type 17 with internal
			// code 561 and product 94 gets srm.pal, not z.pal, and the break leaves the outer
			// switch.
			if (internalProductCode >=560 && internalProductCode <=563){ //internal products 560-563 use the srm table
				filepath = pathname+"pal/srm.pal";
				break;
			}
			// Several product codes share a palette: 94, 181 and 186 all give z.pal, 99 and 182
			// give v.pal, and 56 gives srm.pal like the internal range.
			switch(productCode){
				case 30:
					filepath = pathname+"pal/w.pal";
					break;
				case 37:
					filepath = pathname+"pal/cr.pal";
					break;
				case 56:
					filepath = pathname+"pal/srm.pal";
					break;
				case 78:
					filepath = pathname+"pal/ohp.pal";
					break;
				case 79:
					filepath = pathname+"pal/thp.pal";
					break;
				case 80:
					filepath = pathname+"pal/stp.pal";
					break;
				case 90:
					filepath = pathname+"pal/lrm.pal";
					break;
				case 94:
					filepath = pathname+"pal/z.pal";
					break;
				case 99:
					filepath = pathname+"pal/v.pal";
					break;
				case 134:
					filepath = pathname+"pal/vil.pal";
					break;
				case 135:
					filepath = pathname+"pal/eet.pal";
					break;
				case 159:
					filepath = pathname+"pal/zdr.pal";
					break;
				case 161:
					filepath = pathname+"pal/cc.pal";
					break;
				case 163:
					filepath = pathname+"pal/kdp.pal";
					break;
				case 165:
					filepath = pathname+"pal/hc2.pal";
					break;
				case 181:
					filepath = pathname+"pal/z.pal";
					break;
				case 182:
					filepath = pathname+"pal/v.pal";
					break;
				case 186:
					filepath = pathname+"pal/z.pal";
					break;
				default:
					filepath = pathname+"/pal/z.pal";
			}	
			break;
		// Types 18 and 19 repeat the type 17 mapping case for case, so a new product code has to
		// be added to every copy to keep them in step.
		case 18:
			if (internalProductCode >=560 && internalProductCode <=563){ //internal products 560-563 use the srm table
				filepath = pathname+"pal/srm.pal";
				break;
			}
			switch(productCode){
				case 30:
					filepath = pathname+"pal/w.pal";
					break;
				case 37:
					filepath = pathname+"pal/cr.pal";
					break;
				case 56:
					filepath = pathname+"pal/srm.pal";
					break;
				case 78:
					filepath = pathname+"pal/ohp.pal";
					break;
				case 79:
					filepath = pathname+"pal/thp.pal";
					break;
				case 80:
					filepath = pathname+"pal/stp.pal";
					break;
				case 90:
					filepath = pathname+"pal/lrm.pal";
					break;
				case 94:
					filepath = pathname+"pal/z.pal";
					break;
				case 99:
					filepath = pathname+"pal/v.pal";
					break;
				case 134:
					filepath = pathname+"pal/vil.pal";
					break;
				case 135:
					filepath = pathname+"pal/eet.pal";
					break;
				case 159:
					filepath = pathname+"pal/zdr.pal";
					break;
				case 161:
					filepath = pathname+"pal/cc.pal";
					break;
				case 163:
					filepath = pathname+"pal/kdp.pal";
					break;
				case 165:
					filepath = pathname+"pal/hc2.pal";
					break;
				case 181:
					filepath = pathname+"pal/z.pal";
					break;
				case 182:
					filepath = pathname+"pal/v.pal";
					break;
				case 186:
					filepath = pathname+"pal/z.pal";
					break;
				default:
					filepath = pathname+"/pal/z.pal";
			}	
			break;
		case 19:
			if (internalProductCode >=560 && internalProductCode <=563){ //internal products 560-563 use the srm table
				filepath = pathname+"pal/srm.pal";
				break;
			}
			switch(productCode){
				case 30:
					filepath = pathname+"pal/w.pal";
					break;
				case 37:
					filepath = pathname+"pal/cr.pal";
					break;
				case 56:
					filepath = pathname+"pal/srm.pal";
					break;
				case 78:
					filepath = pathname+"pal/ohp.pal";
					break;
				case 79:
					filepath = pathname+"pal/thp.pal";
					break;
				case 80:
					filepath = pathname+"pal/stp.pal";
					break;
				case 90:
					filepath = pathname+"pal/lrm.pal";
					break;
				case 94:
					filepath = pathname+"pal/z.pal";
					break;
				case 99:
					filepath = pathname+"pal/v.pal";
					break;
				case 134:
					filepath = pathname+"pal/vil.pal";
					break;
				case 135:
					filepath = pathname+"pal/eet.pal";
					break;
				case 159:
					filepath = pathname+"pal/zdr.pal";
					break;
				case 161:
					filepath = pathname+"pal/cc.pal";
					break;
				case 163:
					filepath = pathname+"pal/kdp.pal";
					break;
				case 165:
					filepath = pathname+"pal/hc2.pal";
					break;
				case 181:
					filepath = pathname+"pal/z.pal";
					break;
				case 182:
					filepath = pathname+"pal/v.pal";
					break;
				case 186:
					filepath = pathname+"pal/z.pal";
					break;
				default:
					filepath = pathname+"/pal/z.pal";
			}	
			break;
		// Returning here skips the shared block below, so null comes back with no path built.
		default:
			return filepath; //unknown radar types get no table
	}
		// Only radar types 17 to 19 reach this point. The same selection runs again and its result
		// is the one returned, so a change to the table has to be made in this block too.
		if (internalProductCode >=560 && internalProductCode <=563){ //internal products 560-563 use the srm table
			filepath = pathname+"pal/srm.pal";
		} else {
			switch(productCode){
				case 30:
					filepath = pathname+"pal/w.pal";
					break;
				case 37:
					filepath = pathname+"pal/cr.pal";
					break;
				case 56:
					filepath = pathname+"pal/srm.pal";
					break;
				case 78:
					filepath = pathname+"pal/ohp.pal";
					break;
				case 79:
					filepath = pathname+"pal/thp.pal";
					break;
				case 80:
					filepath = pathname+"pal/stp.pal";
					break;
				case 90:
					filepath = pathname+"pal/lrm.pal";
					break;
				case 94:
					filepath = pathname+"pal/z.pal";
					break;
				case 99:
					filepath = pathname+"pal/v.pal";
					break;
				case 134:
					filepath = pathname+"pal/vil.pal";
					break;
				case 135:
					filepath = pathname+"pal/eet.pal";
					break;
				case 159:
					filepath = pathname+"pal/zdr.pal";
					break;
				case 161:
					filepath = pathname+"pal/cc.pal";
					break;
				case 163:
					filepath = pathname+"pal/kdp.pal";
					break;
				case 165:
					filepath = pathname+"pal/hc2.pal";
					break;
				case 181:
					filepath = pathname+"pal/z.pal";
					break;
				case 182:
					filepath = pathname+"pal/v.pal";
					break;
				case 186:
					filepath = pathname+"pal/z.pal";
					break;
				default:
					filepath = pathname+"/pal/z.pal";
			}	
		}
		
		return filepath;
		
	}

}
